/*
 * Repeats an action on the main looper every PERIOD_MS. start posts the first tick after one
 * period, and each tick runs the action and posts itself again. stop clears the flag and removes
 * any pending tick.
 */
package com.mivorio.dev391844.app835828;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second until stopped (the screens blink the elapsed
 * time while paused). start() while running does not add a second loop.
 */
public class Blinker {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposting after the action is done makes the gap between runs about PERIOD_MS
                // from the end of the last run, however long the action takes.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
