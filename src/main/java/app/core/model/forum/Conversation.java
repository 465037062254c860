package app.core.model.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    public String authorId;
    /** By user id: each participant's struct ("username" as bytes, "icon_url"). */
    public HashMap<String, Object> participants;
    public Date lastUpdate;
}
