/*
 * A list's hooks: the broadcasts UpdateReceiver forwards, and item selectability.
 */
package app.feed.receiver;

import android.content.Intent;

public interface ModuleListCallbacks {
    void onReceive(Intent intent);

    boolean isItemSelectable();
}
