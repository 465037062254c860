/*
 * Recolours a menu item's icon. The drawable is mutated first so the tint does not spread to other
 * drawables sharing its state, and it is then wrapped for tint support.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconTinter {

    /** Tints the item's icon with the colour resource. */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) return;
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, context.getResources().getColor(colorRes));
        item.setIcon(icon);
    }
}
