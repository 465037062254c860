/*
 * Places a ConversationBoxFragment in the content view with the launch extras as its arguments,
 * keeps it to forward results, and finishes on up navigation.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.forum.account.ConversationBoxFragment;

/**
 * The signed-in user's conversations; a tapped one opens in the message screen.
 */
public class ForumConversationActivity extends AppCompatActivity implements ConversationBoxFragment.OnConversationSelectedListener {
    private ConversationBoxFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so onActivityResult can hand results to it.
        fragment = new ConversationBoxFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes, returning to whichever screen started this one.
        finish();
        return true;
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumMessageActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        // The title comes from the app's shared forum state, not from the callback, so that state
        // must already hold the tapped conversation.
        intent.putExtra("ARG_TITLE", ((ApplicationContext) getApplicationContext()).forumState.currentConversation.title);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new-conversation screen is started for request 8 by the list, which reloads on it.
        if (requestCode == 8) fragment.onActivityResult(requestCode, resultCode, data);
    }
}
