package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks how far it scrolled and, when a touch ends, which way.
 */
public class ObservableListView extends ListView {
    private final ScrollObserver observer = new ScrollObserver();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        observer.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        observer.onTouch(event, computeVerticalScrollOffset());
        return handled;
    }
}
