/*
 * Drives paged loading from scroll events. Once the last visible row is within five rows of the
 * end and no load is pending, it counts the page up and calls onLoadMore, so the first call gets
 * page 1. A load counts as done only when the item count rises above the count seen before.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end, once per growth of the list.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page;
    private int previousTotal;
    private boolean loading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    /**
     * Call when the list's content is replaced, so paging starts again at page 1 and the old count
     * no longer blocks loads.
     */
    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // If a load adds no rows, the count never grows, so loading stays true and no further page
        // is asked for until reset.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            page++;
            loading = true;
            onLoadMore(page);
        }
    }
}
