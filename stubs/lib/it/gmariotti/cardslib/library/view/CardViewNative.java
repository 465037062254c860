// Stand-in for the cards library (it.gmariotti.cardslib), which no registry here serves: the
// members the app calls, rendering a card header and a list of clickable rows.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Shows a card: its header, then its rows; tapping a row hands it to the row's listener.
 */
public class CardViewNative extends MaterialCardView {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
        if (!(card instanceof CardWithList)) return;
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = list.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), content, false);
            header.setupInnerViewElements(content, headerView);
            content.addView(headerView);
        }
        LinearListView rows = new LinearListView(getContext());
        content.addView(rows);
        for (int i = 0; i < list.getChildren().size(); i++) {
            CardWithList.ListObject child = list.getChildren().get(i);
            View row = list.setupChildView(i, child, inflater.inflate(list.getChildLayoutId(), rows, false), rows);
            int position = i;
            row.setOnClickListener(v -> {
                if (child.getOnItemClickListener() != null) child.getOnItemClickListener().onItemClick(rows, v, position, child);
            });
            rows.addView(row);
        }
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
