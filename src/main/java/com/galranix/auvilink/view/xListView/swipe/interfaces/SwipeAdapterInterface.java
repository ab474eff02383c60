package com.galranix.auvilink.view.xListView.swipe.interfaces;

/**
 * Lets an adapter say which SwipeLayout id the item at each position uses.
 */
public interface SwipeAdapterInterface {

    /**
     * Return SwipeLayout resource id, int the item.
     *
     * @param position Position of the item to return
     * @return Id of SwipeLayout of item on position.
     */
    int getSwipeLayoutResourceId(int position);
}
