/*
 * Checks the app's start-up and launcher under Robolectric, which builds and creates a new
 * Application for each test. The first test reads the rating library's own preference file to see
 * what starting the app recorded. The second moves the stored install date back to make the rating
 * prompt appear. The last two check the launcher's rows against resources and the way into a
 * screen and back out.
 */
package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void startCountsLaunchesAndKeepsTheInstallDate() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // The file and key names are the rating library's own; Robolectric has already run the
        // Application's onCreate once, so the launch count starts at 1 and the install date is
        // set.
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        long installed = prefs.getLong("android_rate_install_date", 0);
        assertNotEquals(0, installed);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        // A second onCreate counts as a second launch: the count goes from 1 to 2, while the
        // install date stays as it was first written.
        app.onCreate();
        assertEquals(installed, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void launcherShowsTheRatingPromptOnceTheInstallDayHasPassed() throws Exception {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // AppRate is a singleton on the first test's Application: this test's start makes its own.
        Field appRate = AppRate.class.getDeclaredField("singleton");
        // The field is static, so set takes a null target; clearing it makes the next onCreate
        // build a new instance on this Application.
        appRate.setAccessible(true);
        appRate.set(null, null);
        app.onCreate();
        AppRunner.startLauncher();
        // No dialog yet, because the install date is still today.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit();
        AppRunner.startLauncher();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rate_popup_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void launcherListsTheScreensByTitle() throws Exception {
        Activity launcher = AppRunner.startLauncher();
        // Each class name in this array plus "_activity_title" names that screen's title string,
        // which getIdentifier resolves at run time.
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = launcher.findViewById(R.id.list);
        // The launcher has one row per class, in array order, and each row's item is the resolved
        // title text.
        assertEquals(classes.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++)
            assertEquals(launcher.getString(launcher.getResources().getIdentifier(classes[i] + "_activity_title", "string", launcher.getPackageName())),
                    list.getAdapter().getItem(i));
    }

    @Test
    public void launcherEntryOpensItsScreenAndUpReturnsToIt() throws Exception {
        // The entry is picked by its title text; the screen that opens must be the Website628587
        // class.
        Activity screen = AppRunner.open(AppRunner.startLauncher(), "Website");
        assertEquals(Website628587.class, screen.getClass());

        // Selecting android.R.id.home plays the toolbar's Up: the screen starts MainActivity by
        // class name and finishes itself.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
