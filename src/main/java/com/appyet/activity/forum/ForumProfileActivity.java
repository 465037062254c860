package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.john.demathew.kikuyu.mugithi.songs.R;

import app.config.Constants.DisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The user of the ARG_USER_NAME and ARG_USER_ID extras: the topics they started, then the ones
 * they replied to.
 */
public class ForumProfileActivity extends ForumScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        LinearLayout frames = new LinearLayout(this);
        frames.setOrientation(LinearLayout.VERTICAL);
        int[] ids = {R.id.profile_started_frame, R.id.profile_replied_frame};
        DisplayMode[] modes = {DisplayMode.StartedBy, DisplayMode.RepliedBy};
        for (int i = 0; i < ids.length; i++) {
            LinearLayout frame = new LinearLayout(this);
            frame.setId(ids[i]);
            frames.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            if (savedInstanceState == null) {
                Bundle args = new Bundle(getIntent().getExtras());
                args.putSerializable("ARG_DISPLAY_MODE", modes[i]);
                ForumTopicFragment fragment = new ForumTopicFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(ids[i], fragment).commit();
            }
        }
        setContentView(frames);
    }
}
