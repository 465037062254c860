// Stand-in for the cards library (it.gmariotti.cardslib), which no registry here serves: the
// members the app calls, rendering a card header and a list of clickable rows.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    protected final Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
