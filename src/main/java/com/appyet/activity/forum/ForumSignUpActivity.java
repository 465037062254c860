/*
 * Extends the sign-in screen with an email field and turns its button into a sign-up button. The
 * overridden hook registers the member first. Only if registration succeeds does it make the same
 * login call, after which the inherited code stores the credentials and finishes.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.api.forum.ApiResult;
import app.core.data.forum.ForumManager;

/**
 * Registers a new member (user name, email, password), then signs them in as the sign-in screen
 * does and finishes with result 1.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    public EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        email = new EditText(this);
        email.setHint(R.string.email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Index 1 places the email field between the user name and password fields.
        form.addView(email, 1);
        ((Button) findViewById(R.id.sign_in)).setText(R.string.sign_up);
    }

    @Override
    protected ApiResult<Void> signIn(ForumManager forumManager, String name, String secret) throws Exception {
        ApiResult<Void> result = forumManager.register(moduleId, name, email.getText().toString().trim(), secret);
        // A failed registration result is returned as is, so its message is shown and no login is
        // tried.
        return result.success ? super.signIn(forumManager, name, secret) : result;
    }
}
