// Stand-in for the bottom sheet commons library (com.flipboard.bottomsheet.commons), whose served
// build needs the old support library: the members the app calls, listing a menu's visible items.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * A sheet listing a menu's items, one row each; tapping a row hands its item to the listener.
 */
public class MenuSheetView extends LinearLayout {

    public enum MenuType {LIST}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
        if (title != null) addView(row(title));
    }

    /** Lists the items of the menu resource that are visible and not in hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) continue;
            TextView row = row(item.getTitle());
            row.setId(item.getItemId());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView view = new TextView(getContext());
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(dark ? Color.WHITE : Color.BLACK);
        view.setText(text);
        return view;
    }
}
