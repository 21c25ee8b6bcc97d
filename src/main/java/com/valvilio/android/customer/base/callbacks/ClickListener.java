package com.valvilio.android.customer.base.callbacks;

import android.view.View;

/**
 * An interface for handling click events on items.
 */
public interface ClickListener {

    /**
     * Called when an item is clicked.
     * @param view The view that was clicked.
     * @param position The position of the clicked item.
     */
    void onClick(View view, int position);

    /**
     * Called when an item is long-clicked.
     * @param view The view that was long-clicked.
     * @param position The position of the long-clicked item.
     */
    default void onLongClick(View view, int position) {

    }

}
