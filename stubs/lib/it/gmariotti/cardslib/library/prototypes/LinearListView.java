// Stand-in for the cards library (it.gmariotti.cardslib), which no registry here serves: the
// members the app calls, rendering a card header and a list of clickable rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/** The vertical list of a card's rows. */
public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
