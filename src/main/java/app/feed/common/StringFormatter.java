package app.feed.common;

import android.content.Context;
import android.text.Html;

public class StringFormatter {

    /** The text with its HTML entities and tags turned into plain text. */
    public static String format(Context context, String text) {
        return text == null ? null : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim();
    }
}
