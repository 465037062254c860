package app.core.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * What the main screen's back key does first for a fragment: pop the fragment's own back stack.
 */
public class FragmentCallback {
    private final Fragment fragment;

    public FragmentCallback(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** True when it went back within the fragment. */
    public boolean onBackPressed() {
        if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
