package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.config.Constants.DisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The user of the ARG_USER_NAME and ARG_USER_ID extras: the topics they started and the ones
 * they replied to, one list at a time under two tabs. Only the shown list is visible to the
 * user, so only it answers its context menu.
 */
public class ForumProfileActivity extends ForumScreenActivity {
    private static final int[] FRAMES = {R.id.profile_started_frame, R.id.profile_replied_frame};

    public TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        LinearLayout frames = new LinearLayout(this);
        frames.setOrientation(LinearLayout.VERTICAL);
        tabs = new TabLayout(this);
        tabs.addTab(tabs.newTab().setText(R.string.started));
        tabs.addTab(tabs.newTab().setText(R.string.replied));
        frames.addView(tabs);
        DisplayMode[] modes = {DisplayMode.StartedBy, DisplayMode.RepliedBy};
        for (int id : FRAMES) {
            FrameLayout frame = new FrameLayout(this);
            frame.setId(id);
            frames.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(frames);
        for (int i = 0; i < FRAMES.length && savedInstanceState == null; i++) {
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", modes[i]);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(FRAMES[i], fragment).commitNow();
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                show(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        show(tabs.getSelectedTabPosition());
    }

    /** Shows the list of the tab at index and hides the other. */
    private void show(int index) {
        for (int i = 0; i < FRAMES.length; i++) {
            findViewById(FRAMES[i]).setVisibility(i == index ? View.VISIBLE : View.GONE);
            Fragment fragment = getSupportFragmentManager().findFragmentById(FRAMES[i]);
            if (fragment != null) fragment.setUserVisibleHint(i == index);
        }
    }
}
