package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/**
 * Turns a scrolling view's touches into its callbacks: where it is scrolled to while dragged,
 * and which way the content moved when the touch ends.
 */
final class ScrollObserver {
    ObservableScrollViewCallbacks callbacks;
    private int downOffset;
    private boolean firstScroll;

    void onTouch(MotionEvent event, int offset) {
        if (callbacks == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downOffset = offset;
                firstScroll = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                callbacks.onScrollChanged(offset, firstScroll, true);
                firstScroll = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                callbacks.onUpOrCancelMotionEvent(offset > downOffset ? ScrollState.UP
                        : offset < downOffset ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }
}
