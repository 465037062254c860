package app.core.util;

import android.graphics.Color;

public class ColorUtils {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * The text colour that reads on the given background: WHITE on dark colours, else BLACK.
     */
    public static int getContrastTextColor(String color) {
        int c = parseColor(color);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The colour with its brightness lowered by the given fraction.
     */
    public static int darken(int color, double fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= (float) (1 - fraction);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
