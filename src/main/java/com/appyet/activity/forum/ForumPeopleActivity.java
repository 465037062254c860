/*
 * Lists the forum module's members: ForumScreenActivity's run fetches them in the background, and
 * on success each member becomes a two-line row, which showRows puts in place of the title view.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.model.forum.ForumUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum's members, each with whether they are online now.
 */
public class ForumPeopleActivity extends ForumScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        run(forumManager -> forumManager.getMembers(moduleId), members -> {
            List<String[]> rows = new ArrayList<>();
            for (ForumUser member : members) {
                // The second line is the localized online or offline label, chosen by the member's
                // isOnline flag.
                rows.add(new String[]{member.userName, getString(member.isOnline ? R.string.online : R.string.offline)});
            }
            showRows(rows);
        });
    }
}
