/*
 * Gives DiffUtil the two lists, reporting their sizes and comparing them by position. Both item
 * identity and content are decided with equals, so an item whose equals ignores a changed field is
 * reported as unchanged and its row is not rebound.
 */
package app.explore.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Diff of two lists (the new one first), items and contents compared with equals.
 */
public class HomeDiffCallback<T> extends DiffUtil.Callback {
    private final List<T> newList;
    private final List<T> oldList;

    public HomeDiffCallback(List<T> newList, List<T> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
