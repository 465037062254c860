package app.core.data.forum;

import app.core.model.forum.Conversation;
import app.data.model.ForumTopicItem;

/**
 * What the forum screens hand each other: the conversation and the topic row last tapped.
 */
public class ForumState {
    public Conversation currentConversation;
    public ForumTopicItem selectedItem;
}
