package com.valvilio.android.customer.base.view.customviews;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a margin after every item along the list's direction: on the right in a horizontal
 * LinearLayoutManager, below the item otherwise.
 */
public class ItemDecoratorMarginEnd extends RecyclerView.ItemDecoration {

    private final int margin;

    /**
     * @param margin the margin in pixels
     */
    public ItemDecoratorMarginEnd(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL) {
            outRect.right = margin;
        } else {
            outRect.bottom = margin;
        }
    }
}
