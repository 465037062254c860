/*
 * Shows the forum topics that match the search query, through a ForumTopicFragment in Search mode
 * placed in a single frame. The query from the intent becomes the title, replacing the one
 * ForumScreenActivity set.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.john.demathew.kikuyu.mugithi.songs.R;

import app.config.Constants.DisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The topics matching the query in the ARG_SEARCH_QUERY extra.
 */
public class ForumSearchActivity extends ForumScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.forum_screen_frame);
        setContentView(frame);
        // Only on first creation: after recreation, the fragment manager restores the fragment
        // itself, so adding it again would put a second list in the frame.
        if (savedInstanceState == null) {
            // Copying the intent extras passes the module id and query on to the fragment, and the
            // display mode is added on top.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_screen_frame, fragment).commit();
        }
    }
}
