package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import com.john.demathew.kikuyu.mugithi.songs.R;

/**
 * The forum's figures as its server counts them: topics, posts, members and members online.
 */
public class ForumStatisticsActivity extends ForumScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        run(forumManager -> forumManager.getStatistics(moduleId), stat -> ((TextView) findViewById(R.id.title)).setText(
                getString(R.string.statistics_text, stat.get("total_topics"), stat.get("total_posts"), stat.get("total_members"), stat.get("online_members"))));
    }
}
