/*
 * Row container for horizontal scrolling inside a list item: each child is measured to exactly the
 * container's own width, so every child fills one full container width. scrollTo keeps the
 * horizontal offset between 0 and the laid-out width.
 */
package com.zalrivia.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

@Deprecated
public class ListViewItemScrollContainer extends LinearLayout {

    public ListViewItemScrollContainer(Context context) {
        super(context);
        init();
    }

    public ListViewItemScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListViewItemScrollContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    @Override
    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    int viewWidth = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Saved before super.onMeasure because the parent's measuring calls back into the
        // child-measuring overrides below, which read this width.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void scrollTo(int x, int y) {
        // With a width of 300, x = -20 becomes 0 and x = 450 becomes 300; y passes through
        // unchanged.
        if (x < 0)
            x = 0;
        else if (x > getWidth())
            x = getWidth();
        super.scrollTo(x, y);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
                                int parentHeightMeasureSpec) {
        // Height follows the usual rules from the child's layout params; the width ignores the
        // parent spec and is forced to the saved width.
        final int heightMeasureSpec = getChildMeasureSpec(
                parentHeightMeasureSpec, 0, child.getLayoutParams().height);
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth,
                MeasureSpec.EXACTLY);
        child.measure(widthMeasureSpec, heightMeasureSpec);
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

        // Margins are added to the exact width, so a 300-pixel container with 8-pixel side margins
        // measures the child at 316.
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.leftMargin
                        + lp.rightMargin + viewWidth,
                MeasureSpec.EXACTLY);

        child.measure(widthMeasureSpec, heightMeasureSpec);
    }

}
