package com.appyet.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The application: starts the image pipeline and holds the app-wide managers.
 */
public class ApplicationContext extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
