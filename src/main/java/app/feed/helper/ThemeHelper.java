/*
 * Colours an activity's bars from the current theme's action bar colour: the toolbar gets the
 * parsed colour as is, and the status bar gets that colour run through ColorUtils.darken with the
 * factor 0.2.
 */
package app.feed.helper;

import android.app.Activity;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.util.ColorUtils;

public class ThemeHelper {

    /** Colours the activity's toolbar and status bar from the app's theme. */
    public static void applyTheme(Activity activity) {
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        String color = app.themeManager.getCurrentTheme().ActionBarBgColor;
        View toolbar = activity.findViewById(R.id.toolbar);
        // Activities without a toolbar view skip this step, but their status bar is still
        // coloured.
        if (toolbar != null) toolbar.setBackgroundColor(ColorUtils.parseColor(color));
        activity.getWindow().setStatusBarColor(ColorUtils.darken(ColorUtils.parseColor(color), 0.2));
    }
}
