/*
 * Holds the BaseCardItem list for a StackCardsView; each item supplies its own view and its swipe,
 * dismiss and rotation settings. The list is created by the first non-empty addItems call. Until
 * then, getCount returns 0 and getItem returns null.
 */
package com.pelverix.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.pelverix.widget.cardview.BaseCardItem;
import com.pelverix.widget.cardview.StackCardsView;

import java.util.ArrayList;
import java.util.List;

public class CardStackAdapter extends StackCardsView.CardAdapter {

    private List<BaseCardItem> items;

    public void addItems(List<BaseCardItem> items) {

        // A null or empty argument returns early without creating the list or sending a change
        // notification.
        int _itemsCount = items == null ? 0 : items.size();

        if (_itemsCount == 0) {
            return;
        }

        if (this.items == null) {
            this.items = new ArrayList<BaseCardItem>(_itemsCount);
        }

        this.items.addAll(items);
        // Appends to the end and then asks for a full refresh rather than a ranged insert.
        notifyDataSetChanged();
    }

    public void removeItem(int index) {
        // An index outside 0 to size-1 is ignored, so nothing is removed or notified.
        if (index < items.size() && index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }


    /**
     * Returns null for an empty list or an out-of-range index; with three items, only indexes 0 to
     * 2 return a card.
     */
    public BaseCardItem getItem(int index) {
        int _itemCount = items == null ? 0 : items.size();

        if (items == null || _itemCount == 0) {
            return null;
        }

        if (index > (_itemCount - 1)) {
            return null;
        }

        if (index < 0) {
            return null;
        }

        return items.get(index);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView2(int i, View contentView, ViewGroup viewGroup) {
        // View creation is delegated to the card item, which gets the recycled view to reuse.
        return items.get(i).getView(contentView, viewGroup);
    }

    @Override
    public int getSwipeDir(int position) {
        // The per-position settings below are read directly from the item's fields, with no range
        // check.
        return items.get(position).swipeDir;
    }

    @Override
    public int getDismissDir(int position) {
        return items.get(position).dismissDir;
    }

    @Override
    public boolean isFastDismissAllowed(int position) {
        return items.get(position).fastDismissAllowed;
    }

    @Override
    public int getMaxRotation(int position) {
        return items.get(position).maxRotation;
    }

}
