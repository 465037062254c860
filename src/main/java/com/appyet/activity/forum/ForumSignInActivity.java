/*
 * Builds a sign-in form (user name, password, button) and signs in through ForumScreenActivity's
 * run. The background call goes through the protected signIn hook, which a subclass can override.
 * On success, that call stores the credentials for the module's forum, loads the user and saves
 * the forum state before the screen finishes with result 1. On failure, run shows the server's
 * message and the screen stays open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.appyet.context.ApplicationContext;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.api.forum.ApiResult;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumManager;

/**
 * Signs in to the forum: on success the user name and password are stored, the user is loaded
 * and the screen finishes with result 1.
 */
public class ForumSignInActivity extends ForumScreenActivity {
    /**
     * Public, so the sign-up screen can insert its email field into the form after this onCreate
     * has run.
     */
    public LinearLayout form;
    public EditText userName;
    public EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 32, 32, 32);
        userName = new EditText(this);
        userName.setId(R.id.user_name);
        userName.setHint(R.string.user_name);
        password = new EditText(this);
        password.setId(R.id.password);
        password.setHint(R.string.password);
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setId(R.id.sign_in);
        signIn.setText(R.string.sign_in);
        // The user name is trimmed but the password is passed exactly as typed.
        signIn.setOnClickListener(v -> signIn(userName.getText().toString().trim(), password.getText().toString()));
        form.addView(userName);
        form.addView(password);
        form.addView(signIn);
        setContentView(form);
    }

    /** Signs in on the server; the sign-up screen registers the user first. */
    protected ApiResult<Void> signIn(ForumManager forumManager, String name, String secret) throws Exception {
        return forumManager.login(name, secret);
    }

    /**
     * Everything in the first lambda runs off the main thread; only the second runs on it, after a
     * successful result.
     */
    private void signIn(String name, String secret) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        run(forumManager -> {
            ForumData forum = forumManager.getForum(moduleId);
            ApiResult<Void> result = signIn(forumManager, name, secret);
            // The credentials are stored only after the server accepts them. The result is
            // returned either way, so run can show a failure message.
            if (result.success) {
                app.preferences.setUserName(forum, name);
                app.preferences.setPassword(forum, secret);
                // The user is loaded only after the new credentials are stored, and saveState runs
                // last so that it persists the loaded state.
                forumManager.loadUser(moduleId);
                forumManager.saveState();
            }
            return result;
        }, done -> {
            // Result 1 tells the calling screen that the user is now signed in.
            setResult(1);
            finish();
        });
    }
}
