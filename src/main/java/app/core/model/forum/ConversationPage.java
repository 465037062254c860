/*
 * Holds the conversations of one get_conversations page, in server order.
 */
package app.core.model.forum;

import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations;
}
