package app.core.model.forum;

import java.util.Date;

/**
 * A message of a conversation (author, text) or of the user's inbox (author, subject).
 */
public class Message {
    public String author;
    public String subject;
    public String text;
    public Date time;
}
