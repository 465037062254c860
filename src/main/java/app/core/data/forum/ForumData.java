/*
 * Holds one forum module's state: the fixed module id and endpoint, plus the server config,
 * signed-in user and parent-forum list that ForumManager fills in later. Being signed in means
 * user is non-null. Each feature check reads a config key and is true only when it holds
 * Boolean.TRUE, so every check returns false until loadConfig sets config.
 */
package app.core.data.forum;

import app.core.model.forum.ForumUser;
import app.data.model.Forum;

import java.util.HashMap;
import java.util.List;

/**
 * One forum module's account: the server's config, the signed-in user and the forums that have
 * sub-forums.
 */
public class ForumData {
    public final long moduleId;
    /** The forum's XML-RPC endpoint. */
    public final String url;
    public HashMap<String, Object> config;
    public ForumUser user;
    public List<Forum> forums;

    public ForumData(long moduleId, String url) {
        this.moduleId = moduleId;
        this.url = url;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    private boolean flag(String name) {
        return config != null && Boolean.TRUE.equals(config.get(name));
    }

    public boolean isGuestSearchEnabled() {
        return flag("guest_search");
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isMessageEnabled() {
        return flag("messages");
    }

    public boolean isConversationEnabled() {
        return flag("conversations");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics");
    }

    public boolean supportsReadState() {
        return flag("read_state");
    }
}
