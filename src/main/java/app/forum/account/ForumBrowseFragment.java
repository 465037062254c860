/*
 * Hosts the forum browse list as a child fragment inside its own container. onCreateView reads the
 * module id from the "ModuleId" argument, and onActivityCreated posts a runnable that adds a
 * ForumBrowseListFragment with that id under the tag "ForumBrowseFragment". The child is added
 * only if no fragment with that tag exists yet, so recreating the parent does not stack a second
 * copy. onResume registers a FragmentCallback for this fragment with the hosting MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.callback.FragmentCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseFragment extends Fragment {
	public long moduleId;

	public ApplicationContext appContext;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// A zero delay still defers the transaction to a later pass of the main looper instead
			// of committing inside onActivityCreated.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded())
						return;
					// check if the fragment is already up
					Fragment browseListFragment = getChildFragmentManager()
							.findFragmentByTag("ForumBrowseFragment");
					if (browseListFragment == null) {
						browseListFragment = new ForumBrowseListFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						browseListFragment.setArguments(args);
						// The child is retained across configuration changes, so the tag lookup
						// can find it again later.
						browseListFragment.setRetainInstance(true);
						FragmentTransaction ft = getChildFragmentManager()
								.beginTransaction();
						ft.replace(R.id.forum_browse_root_frame,
								browseListFragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0);

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		moduleId = getArguments().getLong("ModuleId");
		View view = inflater.inflate(R.layout.forum_browse_root, container,
				false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Inform system to re-create menu
			setMenuVisibility(true);

			// The host must be a MainActivity; any other activity makes the cast fail, and that is
			// logged.
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setFragmentCallback(new FragmentCallback(mainActivity, this));

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
}
