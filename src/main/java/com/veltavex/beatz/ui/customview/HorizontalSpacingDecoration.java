/*
 * Gives every RecyclerView item a fixed left offset, and a right offset that is either the same
 * margin or its negative.
 */
package com.veltavex.beatz.ui.customview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int margin;
    private final boolean reverse;

    public HorizontalSpacingDecoration(int margin, boolean reverse) {
        this.margin = margin;
        this.reverse = reverse;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = margin;

        // With margin 8, neighbours sit 16 apart normally. With reverse, -8 plus 8 leaves them
        // touching, while the first item is still inset 8 on its left.
        if (reverse)
            outRect.right = -margin;
        else
            outRect.right = margin;
    }
}
