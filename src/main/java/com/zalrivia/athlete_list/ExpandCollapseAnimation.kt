package com.zalrivia.athlete_list

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout

/**
 * The animation that expands or collapses the racer's secondary data view below their main dataview.
 */
class ExpandCollapseAnimation(private val mView: View, duration: Int, private val mType: Int): Animation() {

    /**
     * Target height in pixels; starts as the view's height at construction and is replaced by the
     * height setter before the animation runs.
     */
    private var mEndHeight: Int
    private val mLayoutParams: LinearLayout.LayoutParams

    /**
     * Reading returns the view's current height, while writing sets only the animation target, so
     * a read after a write can differ.
     */
    var height: Int
        get() = mView.height
        set(height) {
            mEndHeight = height
        }

    init {
        setDuration(duration.toLong())
        mEndHeight = mView.height
        mLayoutParams = mView.layoutParams as LinearLayout.LayoutParams
        // Expanding starts from zero so the first frame does not flash the full height; collapsing
        // starts from the natural size.
        if (mType == EXPAND) {
            mLayoutParams.height = 0
        } else {
            mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        }
        mView.visibility = View.VISIBLE
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)
        // Below 1, height is scaled linearly, e.g. mEndHeight 200 at time 0.25 gives 50 when
        // expanding and 150 when collapsing.
        if (interpolatedTime < 1.0f) {
            if (mType == EXPAND) {
                mLayoutParams.height = (mEndHeight * interpolatedTime).toInt()
            } else {
                mLayoutParams.height = (mEndHeight * (1 - interpolatedTime)).toInt()
            }
            mView.requestLayout()
        } else {
            // At the end, expand hands sizing back to WRAP_CONTENT so later content changes still
            // fit, and collapse removes the view from layout, with WRAP_CONTENT back for a later
            // forceExpand.
            if (mType == EXPAND) {
                mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                mView.requestLayout()
            } else {
                mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                mView.visibility = View.GONE
            }
        }
    }

    companion object {
        const val EXPAND = 0
        const val COLLAPSE = 1
    }
}
