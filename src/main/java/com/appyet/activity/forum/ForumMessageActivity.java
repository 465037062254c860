package com.appyet.activity.forum;

/**
 * A plain forum screen: it opens with the module id and its title.
 */
public class ForumMessageActivity extends ForumScreenActivity {
}
