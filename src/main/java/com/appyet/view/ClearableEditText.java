/*
 * Shows a clear icon on the left or right of the text field only while it holds text, and clears
 * the text when a touch ends over that icon. A text watcher re-runs showIcon after every change,
 * and changing the side re-runs it too, so the icon follows both. onTouchEvent takes such a tap as
 * its own and tells the listener; every other touch goes on to normal text editing.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText with a clear icon on the given side while it holds text; tapping the icon clears
 * the text and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {
    public enum Location {LEFT, RIGHT}

    public interface Listener {
        void didClearText();
    }

    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bounds must be set here, because setCompoundDrawables draws a drawable with the
        // bounds it already has.
        clearIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showIcon();
            }
        });
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        showIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showIcon() {
        // Empty text gives null, which removes the icon from both sides.
        Drawable icon = length() > 0 ? clearIcon : null;
        setCompoundDrawables(location == Location.LEFT ? icon : null, null, location == Location.RIGHT ? icon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
            // Hit zone is the icon width plus the left padding; for example a 48-pixel icon with
            // 16 pixels of padding gives a 64-pixel zone at the chosen edge.
            int iconWidth = clearIcon.getBounds().width() + getPaddingLeft();
            boolean onIcon = location == Location.LEFT ? event.getX() <= iconWidth
                    : event.getX() >= getWidth() - iconWidth;
            if (onIcon) {
                setText("");
                if (listener != null) listener.didClearText();
                // Consumes the event so the base class does not also handle the tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
