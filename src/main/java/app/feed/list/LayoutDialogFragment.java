/*
 * Shows the layout names from a resource array as a single-choice list. Choosing one writes the
 * matching value to the data store for moduleId, passes it to the listener and closes the dialog.
 * The caller must set module, moduleId and listener before the dialog is created.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.john.demathew.kikuyu.mugithi.songs.R;

import java.util.Arrays;

/**
 * Picks the layout of a module's list: saves it and tells the listener.
 */
public class LayoutDialogFragment extends DialogFragment {

    public interface OnLayoutChangeListener {
        void onItemsChanged(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutChangeListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static LayoutDialogFragment newInstance() {
        return new LayoutDialogFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] layouts = getResources().getStringArray(R.array.layout_values);
        // The module's current layout is pre-checked. If it is not among the values, indexOf gives
        // -1 and no entry is checked.
        int checked = Arrays.asList(layouts).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    ApplicationContext app = (ApplicationContext) requireActivity().getApplicationContext();
                    app.dataStore.setModuleLayout(moduleId, layouts[which]);
                    listener.onItemsChanged(layouts[which]);
                    dismiss();
                })
                .create();
    }

    /**
     * Every dismissal, including the one after a pick, reaches the optional dismiss listener after
     * the default handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
