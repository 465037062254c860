package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.john.demathew.kikuyu.mugithi.songs.R;

/**
 * Posts a new topic in the forum of the ARG_FORUM_ID extra as the signed-in user; on success the
 * screen finishes with result 1, so the topic list reloads.
 */
public class ForumNewTopicActivity extends ForumScreenActivity {
    public EditText subject;
    public EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText[] fields = showForm(R.string.post, this::post, R.string.subject, R.string.message);
        subject = fields[0];
        message = fields[1];
    }

    private void post() {
        String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        String title = subject.getText().toString().trim();
        String text = message.getText().toString().trim();
        run(forumManager -> forumManager.newTopic(moduleId, forumId, title, text), done -> {
            setResult(1);
            finish();
        });
    }
}
