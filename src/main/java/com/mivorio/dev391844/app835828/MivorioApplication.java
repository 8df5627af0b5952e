/*
 * Sets up the application process. attachBaseContext installs MultiDex, and onCreate stores the
 * application context and resources in static fields, initialises AdManager and configures the
 * rating prompt. getAppContext and initStartup read appContext, which stays null until onCreate
 * has run.
 */
package com.mivorio.dev391844.app835828;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;
    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;

    static void initStartup(boolean stop) {
        if (stop) {
            StartupManager.stop();
            return;
        }
        // appContext is assigned only in onCreate, so a call made earlier passes null.
        StartupManager.start(appContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();
        AdManager.init();
        app_rate();
    }

    // Configures the rating prompt, stores the install date once and counts this launch.
    private void app_rate() {
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(0)
                .setRemindInterval(1)
                .setMessage(R.string.rate_popup_text);
        SharedPreferences prefs = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);

        // A stored value of 0 means no install date has been written yet, so the first launch's
        // time is kept and later launches leave it alone.
        if (prefs.getLong("android_rate_install_date", 0) == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // This runs once per onCreate, so the count grows by one each time the process starts.
        int i = prefs.getInt("android_rate_launch_times", 0) + 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("android_rate_launch_times", i);
        editor.apply();
    }
}
