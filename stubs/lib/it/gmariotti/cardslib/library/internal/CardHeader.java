// Stand-in for the cards library (it.gmariotti.cardslib), which no registry here serves: the
// members the app calls, rendering a card header and a list of clickable rows.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The header of a card: its layout, filled by setupInnerViewElements, and its title.
 */
public class CardHeader {
    protected final Context mContext;
    protected final int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
