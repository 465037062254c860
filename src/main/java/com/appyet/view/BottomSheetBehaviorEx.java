package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom sheet behaviour of the main screen; screens add and remove their callbacks on it.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
