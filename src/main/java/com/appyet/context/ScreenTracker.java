package com.appyet.context;

import android.util.Log;

import app.config.Constants.ScreenName;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it logs the screens shown.
 */
public class ScreenTracker {
    public ScreenName currentScreen;

    public void trackScreen(String name) {
        Log.i("ScreenTracker", "screen " + name);
    }

    public void setCurrentScreen(ScreenName screen) {
        currentScreen = screen;
        trackScreen(screen.name());
    }
}
