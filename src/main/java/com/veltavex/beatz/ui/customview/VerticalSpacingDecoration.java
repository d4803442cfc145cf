/*
 * Gives each RecyclerView item a bottom offset of margin and, unless skipTop is set, a top offset
 * of the same size.
 */
package com.veltavex.beatz.ui.customview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int margin;
    private final boolean skipTop;

    public VerticalSpacingDecoration(int margin, boolean skipTop) {
        this.margin = margin;
        this.skipTop = skipTop;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = margin;

        // With margin 8, neighbours sit 16 apart and the first item is inset 8 from the top. With
        // skipTop, neighbours sit 8 apart and the first item touches the top.
        if (!skipTop)
            outRect.top = margin;
    }
}
