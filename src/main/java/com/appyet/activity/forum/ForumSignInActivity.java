package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appyet.context.ApplicationContext;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.api.forum.ApiResult;
import app.core.common.BackgroundTask;
import app.core.data.forum.ForumData;
import app.core.util.ErrorLogger;

/**
 * Signs in to the forum: on success the user name and password are stored, the user is loaded
 * and the screen finishes with result 1.
 */
public class ForumSignInActivity extends ForumScreenActivity {
    public EditText userName;
    public EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 32, 32, 32);
        userName = new EditText(this);
        userName.setId(R.id.user_name);
        userName.setHint(R.string.user_name);
        password = new EditText(this);
        password.setId(R.id.password);
        password.setHint(R.string.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setId(R.id.sign_in);
        signIn.setText(R.string.sign_in);
        signIn.setOnClickListener(v -> signIn(userName.getText().toString().trim(), password.getText().toString()));
        form.addView(userName);
        form.addView(password);
        form.addView(signIn);
        setContentView(form);
    }

    private void signIn(String name, String secret) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        new BackgroundTask<Void, Void, ApiResult<Void>>() {
            @Override
            protected ApiResult<Void> doInBackground(Void... params) {
                try {
                    ForumData forum = app.forumManager.getForum(moduleId);
                    ApiResult<Void> result = app.forumManager.login(name, secret);
                    if (result.success) {
                        app.preferences.setUserName(forum, name);
                        app.preferences.setPassword(forum, secret);
                        app.forumManager.loadUser(moduleId);
                        app.forumManager.saveState();
                    }
                    return result;
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResult<Void> result) {
                if (result != null && result.success) {
                    setResult(1);
                    finish();
                } else {
                    Toast.makeText(app, result != null && result.message != null ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
