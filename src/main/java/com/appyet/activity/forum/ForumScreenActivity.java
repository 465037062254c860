package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.api.ForumApi;
import app.data.model.ForumTopicItem;
import app.forum.account.ForumTopicFragment;

/**
 * A forum screen of the module in its ARG_MODULE_ID extra, titled by its label (or its
 * ARG_TITLE extra). The plain ones show just that; the ones that list topics open a tapped one.
 */
public class ForumScreenActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectionListener {
    protected long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        if (getIntent().hasExtra("ARG_TITLE")) setTitle(getIntent().getStringExtra("ARG_TITLE"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = new TextView(this);
        title.setId(R.id.title);
        title.setPadding(32, 32, 32, 32);
        title.setText(getTitle());
        setContentView(title);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /** Opens the topic tapped last (in forumState) on the forum's site. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        ForumTopicItem item = app.forumState.selectedItem;
        String url = ForumApi.buildTopicUrl(app.forumManager.getForum(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
