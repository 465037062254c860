/*
 * Builds a three-field form through showForm, whose fields come back in label order, and sends
 * their trimmed text through run.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.john.demathew.kikuyu.mugithi.songs.R;

/**
 * Starts a conversation with another member; on success the screen finishes with result 1, so
 * the conversation list reloads.
 */
public class ForumNewConversationActivity extends ForumScreenActivity {
    public EditText recipient;
    public EditText subject;
    public EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText[] fields = showForm(R.string.send, this::send, R.string.recipient, R.string.subject, R.string.message);
        recipient = fields[0];
        subject = fields[1];
        message = fields[2];
    }

    private void send() {
        // Read when Send is tapped, with surrounding spaces trimmed.
        String to = recipient.getText().toString().trim();
        String title = subject.getText().toString().trim();
        String text = message.getText().toString().trim();
        // Result 1 is set just before finishing, and only in run's completion callback.
        run(forumManager -> forumManager.newConversation(moduleId, to, title, text), done -> {
            setResult(1);
            finish();
        });
    }
}
