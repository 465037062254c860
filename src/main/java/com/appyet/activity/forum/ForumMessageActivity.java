/*
 * Picks the loader from the launch extras and runs it through ForumScreenActivity's run, with
 * moduleId from that base class. The messages are then turned into two-line rows for showRows.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.core.model.forum.Message;
import app.core.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * With an ARG_CONVERSATION_ID extra the conversation's messages, oldest first (author, time,
 * text); without one the signed-in user's private messages (sender, time, subject).
 */
public class ForumMessageActivity extends ForumScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        if (conversationId != null) {
            run(forumManager -> forumManager.getConversationMessages(moduleId, conversationId), this::show);
        } else {
            run(forumManager -> forumManager.getInbox(moduleId), this::show);
        }
    }

    private void show(List<Message> messages) {
        List<String[]> rows = new ArrayList<>();
        for (Message message : messages) {
            String time = FormatUtils.formatDate(this, message.time, null) + " " + FormatUtils.formatTime(this, message.time, null);
            // The header is author, two spaces, then date and time; the body falls back to the
            // subject when a message has no text.
            rows.add(new String[]{message.author + "  " + time, message.text != null ? message.text : message.subject});
        }
        showRows(rows);
    }
}
