/*
 * Horizontal scroller that measures its child with the parent's width only as an unspecified hint.
 * The child picks its own width and can grow past the visible area to scroll. Height follows the
 * normal rules from the child's layout params.
 */
package com.zalrivia.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

@Deprecated
public class ListViewItemScroller extends HorizontalScrollView {

    public ListViewItemScroller(Context context) {
        super(context);
    }

    public ListViewItemScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewItemScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        final int heightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, 0, child.getLayoutParams().height);
        // UNSPECIFIED makes the size only a hint, so wide content is measured at its full width
        // rather than being limited to the scroller.
        child.measure(
                MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(parentWidthMeasureSpec),
                        MeasureSpec.UNSPECIFIED),
                heightMeasureSpec);
    }

    @Override
    protected void measureChildWithMargins(View child,
                                           int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec,
                                           int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child
                .getLayoutParams();

        final int heightMeasureSpec = getChildMeasureSpec(
                parentHeightMeasureSpec, lp.topMargin + lp.bottomMargin
                        + heightUsed, lp.height);

        // Margins are added to the hinted width; with a 300-pixel parent and 8-pixel side margins,
        // the hint is 316.
        child.measure(MeasureSpec.makeMeasureSpec(
                        lp.leftMargin + lp.rightMargin + MeasureSpec.getSize(parentWidthMeasureSpec),
                        MeasureSpec.UNSPECIFIED),
                heightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
