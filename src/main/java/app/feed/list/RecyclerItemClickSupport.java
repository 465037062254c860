/*
 * Keeps one instance per RecyclerView, stored in the view's tag, with two listener fields that can
 * be replaced at any time. Each child view gets click and long-click handlers when it attaches.
 * Those handlers read the current fields when the event fires and turn the view into its adapter
 * position.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.john.demathew.kikuyu.mugithi.songs.R;

/**
 * Click and long-click listeners for the rows of a RecyclerView.
 */
public class RecyclerItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private RecyclerItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets of() find this instance again, so repeated calls share one instance instead
        // of adding more attach listeners.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while
                        // the adapter is changing, and that value is passed on as is.
                        onItemClickListener.onItemClicked(RecyclerItemClickSupport.this.recyclerView,
                                RecyclerItemClickSupport.this.recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // Without a long-click listener this returns false, so the long press is not
                // consumed.
                view.setOnLongClickListener(v -> onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClicked(RecyclerItemClickSupport.this.recyclerView,
                        RecyclerItemClickSupport.this.recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Reuses the instance stored in the tag when there is one; otherwise the constructor creates
     * one and tags the view.
     */
    public static RecyclerItemClickSupport of(RecyclerView view) {
        RecyclerItemClickSupport support = (RecyclerItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new RecyclerItemClickSupport(view);
    }

    public RecyclerItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public RecyclerItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
