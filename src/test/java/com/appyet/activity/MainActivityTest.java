/*
 * Starts MainActivity through Robolectric's full setup and checks that its layout contains the
 * main content frame and that a support action bar has been set.
 */
package com.appyet.activity;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.john.demathew.kikuyu.mugithi.songs.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.main_content_frame));
        assertNotNull(activity.getSupportActionBar());
    }
}
