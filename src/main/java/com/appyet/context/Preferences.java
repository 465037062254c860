/*
 * Keeps a user name and password for each forum module in one private SharedPreferences file. Each
 * key is prefixed with the module id, so every module has its own pair.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumData;

/**
 * The credentials stored for each forum module.
 */
public class Preferences {
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumData forum) {
        // The key is, for example, "7.UserName" for module 7. The getters return null when nothing
        // has been stored.
        return prefs.getString(forum.moduleId + ".UserName", null);
    }

    public String getPassword(ForumData forum) {
        return prefs.getString(forum.moduleId + ".Password", null);
    }

    public void setUserName(ForumData forum, String userName) {
        // apply commits in memory at once and writes to disk asynchronously.
        prefs.edit().putString(forum.moduleId + ".UserName", userName).apply();
    }

    public void setPassword(ForumData forum, String password) {
        prefs.edit().putString(forum.moduleId + ".Password", password).apply();
    }
}
