package com.mivorio.dev391844.app835828;

import android.app.Application;

/**
 * Stand-in for the push SDK's application class (AirBop), which can't be had: a plain Application.
 */
public class AirBopApplication extends Application {
}
