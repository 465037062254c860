package com.appyet.context;

import android.view.View;

/**
 * The view that lies over the lists (the main screen's bottom bar); scrolling hides and shows it.
 */
public class ScrollOverlay {
    private View view;

    public void register(View view) {
        this.view = view;
    }

    public void hide() {
        if (view != null) view.setVisibility(View.GONE);
    }

    public void show() {
        if (view != null) view.setVisibility(View.VISIBLE);
    }
}
