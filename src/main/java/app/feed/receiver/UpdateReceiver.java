/*
 * Passes each received broadcast's intent on to the callbacks given at construction; the Context
 * is not passed on.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the app's update broadcasts to a list.
 */
public class UpdateReceiver extends BroadcastReceiver {
    private final ModuleListCallbacks callbacks;

    public UpdateReceiver(ModuleListCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onReceive(intent);
    }
}
