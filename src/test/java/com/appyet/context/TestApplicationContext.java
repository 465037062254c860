package com.appyet.context;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs this in place of ApplicationContext (same package, "Test" prefix): Fresco's
 * native loader cannot start on the JVM, so it is put in test mode before the real onCreate.
 */
public class TestApplicationContext extends ApplicationContext {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
