/*
 * Contract for asking a listener to reload its content.
 */
package app.feed.dialog;

public interface DialogListener {
    void onReload();
}
