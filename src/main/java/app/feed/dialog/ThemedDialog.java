/*
 * Bottom sheet dialog that passes its theme resource straight to the superclass.
 */
package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ThemedDialog extends BottomSheetDialog {

    public ThemedDialog(Context context, int theme) {
        super(context, theme);
    }
}
