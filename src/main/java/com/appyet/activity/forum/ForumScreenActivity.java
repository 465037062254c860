package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.api.ForumApi;
import app.core.api.forum.ApiResult;
import app.core.common.BackgroundTask;
import app.core.data.forum.ForumManager;
import app.core.util.ErrorLogger;
import app.data.model.ForumTopicItem;
import app.forum.account.ForumTopicFragment;

import java.util.List;
import java.util.function.Consumer;

/**
 * A forum screen of the module in its ARG_MODULE_ID extra, titled by its label (or its
 * ARG_TITLE extra). The plain ones show just that; the ones that list topics open a tapped one;
 * the others make their forum call in the background.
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

    /** A forum call that one of the screens makes. */
    protected interface Call<T> {
        ApiResult<T> run(ForumManager forumManager) throws Exception;
    }

    /**
     * Makes the call in a BackgroundTask; its data goes to done on success, the server's message
     * is shown on failure.
     */
    protected <T> void run(Call<T> call, Consumer<T> done) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        new BackgroundTask<Void, Void, ApiResult<T>>() {
            @Override
            protected ApiResult<T> doInBackground(Void... params) {
                try {
                    return call.run(app.forumManager);
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResult<T> result) {
                if (result != null && result.success) {
                    done.accept(result.data);
                } else {
                    Toast.makeText(app, result != null && result.message != null ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /** Shows a form: a field for each hint, then a button that runs onClick. */
    protected EditText[] showForm(int button, Runnable onClick, int... hints) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 32, 32, 32);
        EditText[] fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(hints[i]);
            form.addView(fields[i]);
        }
        Button send = new Button(this);
        send.setId(R.id.send);
        send.setText(button);
        send.setOnClickListener(v -> onClick.run());
        form.addView(send);
        setContentView(form);
        return fields;
    }

    /** Shows the rows, each a first and a second line, as the screen's list. */
    protected void showRows(List<String[]> rows) {
        ListView list = new ListView(this);
        list.setId(R.id.list);
        list.setAdapter(new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
                return row;
            }
        });
        setContentView(list);
    }

    /** Opens the topic tapped last (in forumState) on the forum's site. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        ForumTopicItem item = app.forumState.selectedItem;
        String url = ForumApi.buildTopicUrl(app.forumManager.getForum(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
