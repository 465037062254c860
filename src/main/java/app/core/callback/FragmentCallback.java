package app.core.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the main screen's back key does first for a fragment: pop the nearest child back stack
 * that has an entry, the fragment's own first, then its parents' (as they were when it was made).
 */
public class FragmentCallback {
    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentCallback(MainActivity activity, Fragment fragment) {
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) fragments.add(f);
    }

    /** True when it went back within the fragment or a parent. */
    public boolean onBackPressed() {
        for (Fragment fragment : fragments) {
            if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                fragment.getChildFragmentManager().popBackStack();
                return true;
            }
        }
        return false;
    }
}
