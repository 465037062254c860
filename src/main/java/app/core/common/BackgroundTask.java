package app.core.common;

import android.os.AsyncTask;

/**
 * The app's background tasks: work in doInBackground, results on the main thread.
 */
public abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R> {
}
