// Stand-in for the cards library (it.gmariotti.cardslib), which no registry here serves: the
// members the app calls, rendering a card header and a list of clickable rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * A card of a header and a list of rows: init() builds them from the subclass; a row's view is
 * inflated from getChildLayoutId() and filled by setupChildView.
 */
public abstract class CardWithList extends Card {

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected final Card mParentCard;
        private OnItemClickListener onItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            onItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return onItemClickListener;
        }
    }

    private CardHeader header;
    private List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    public CardHeader getCardHeader() {
        return header;
    }

    public List<ListObject> getChildren() {
        return children;
    }

    public abstract CardHeader initCardHeader();

    public abstract void initCard();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();
}
