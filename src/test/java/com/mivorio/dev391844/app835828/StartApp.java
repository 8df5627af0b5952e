/*
 * Runs the app under Robolectric with native graphics, so screenshots hold real rendered pixels.
 * It reports the launcher first, then, when the entry property is set, the screen that tapping
 * that entry opens. Each report prints the activity's simple class name, then its visible text
 * lines, then writes the PNG and prints its path.
 */
package com.mivorio.dev391844.app835828;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app, prints the launcher's text and writes
 * target/start.png; with -Dentry=TITLE it taps that entry and does the same for the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // AppRunner.serve is called before the launcher starts, so anything the first screen
        // reaches for during start-up is already up.
        AppRunner.serve();
        Activity activity = AppRunner.startLauncher();
        report(activity, "target/start.png");
        String entry = System.getProperty("entry");
        if (entry != null && !entry.isEmpty())
            report(AppRunner.open(activity, entry), "target/entry.png");
    }

    private static void report(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : AppRunner.visibleText(activity))
            System.out.println(text);
        // The path line is printed only after the screenshot returns, so a failed write ends the
        // test before it announces a file.
        AppRunner.screenshot(activity, png);
        System.out.println("(screenshot: " + png + ")");
    }
}
