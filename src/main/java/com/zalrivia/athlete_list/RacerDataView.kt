package com.zalrivia.athlete_list

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrivia.R
import com.zalrivia.common.database.RacerData
import com.zalrivia.common.util.NumberStuff

/**
 * The view for a racer displayed on the racer list.
 */
class RacerDataView(context: Context, layoutRes: Int): LinearLayout(context) {

    private val tvBibNumber: TextView
    private val tvName: TextView
    private val tvDuration: TextView
    private val tvClass: TextView
    private val secondaryLayout: View
    private val tvSplitTimeOne: TextView
    private val tvSplitTimeTwo: TextView
    private val tvSplitTimeThree: TextView
    private val tvStartTime: TextView
    private val tvBirth: TextView
    private val tvRunNumber: TextView
    private val splitTimes: LinearLayout

    private val mainBlueColor: Int
    var dataItem: RacerData? = null
    // Expanded means showing secondaryRunData items
    var isExpanded = false
    internal var extendTimes = false

    var viewHeight = 0

    val ANIM_DURATION: Int = 100

    init {
        // Inflate view using xml resource
        orientation = VERTICAL
        inflate(context, layoutRes, this)

        tvBibNumber = findViewById(R.id.tvBibNumber)
        tvName = findViewById(R.id.tvName)
        tvDuration = findViewById(R.id.tvDuration)
        tvDuration.setOnClickListener {
            if (isExpanded) {
                // Toggle the number of exposed digits in the displayed time
                extendTimes = !extendTimes
                refreshRaceTimes()
            }
        }
        tvClass = findViewById(R.id.tvClass)
        secondaryLayout = findViewById(R.id.llSecondaryRunDataLayout)
        tvSplitTimeOne = findViewById(R.id.tvSplitTimeOne)
        tvSplitTimeTwo = findViewById(R.id.tvSplitTimeTwo)
        tvSplitTimeThree = findViewById(R.id.tvSplitTimeThree)
        tvStartTime = findViewById(R.id.tvStartTime)
        tvBirth = findViewById(R.id.tvBirth)
        tvRunNumber = findViewById(R.id.tvRunNumber)
        splitTimes = findViewById(R.id.llSplitTimes)
        splitTimes.setOnClickListener {
            if (isExpanded) {
                extendTimes = !extendTimes
                refreshRaceTimes()
            }
        }

        // Cache the main blue (solid not gradient) color
        mainBlueColor = context.resources.getColor(R.color.MainBlue)

        // The view must be visible otherwise viewHeight is always measured to be zero.
        // This code hides the view once we have cached the correct measured value of viewHeight
        secondaryLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Runs on every layout pass until a nonzero height is seen, then unregisters itself so
            // the cached height is not overwritten.
            override fun onGlobalLayout() {
                // If measured height is not zero, we can get the actual collapsed height of the layout and close it now.
                if (secondaryLayout.measuredHeight == 0)
                    return
                viewHeight = secondaryLayout.height
                // Before Jelly Bean only the deprecated removal method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    @Suppress("DEPRECATION")
                    secondaryLayout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                } else {
                    secondaryLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

                // Hidden only after measuring, since a GONE view never gets a nonzero height to
                // cache.
                secondaryLayout.visibility = View.GONE
            }
        })

    }

    private fun formatRaceTime(d: RacerData, textView: TextView, useExtendedFormat: Boolean) {
        // Disqualified times are still shown, in red; did-not-finish replaces the time entirely
        // and skips the formatting below.
        if (d.disqualified)
            textView.setTextColor(Color.RED)
        else if (d.didNotFinish){
            textView.setTextColor(Color.GRAY)
            textView.text = "DNF"
            return
        }
        else
            textView.setTextColor(mainBlueColor)

        // Report that it is still on course if it hasn't finished
        if (d.startTime > 0 && d.finishTime == 0L)
            textView.text = "On Course"
        else if (useExtendedFormat)
        // Format race time from milliseconds to seconds
            textView.text = NumberStuff.raceTimeExtendedFormat.format(d.finishTime.toDouble() / 1000.0)
        else
            textView.text = NumberStuff.raceTimeFormat.format(d.finishTime.toDouble() / 1000.0)

    }

    /**
     * Sets the racer that is shown in this view.
     * @param item the data to be displayed in this view
     * @param expanded True is the current item is the selected one
     */
    fun setItem(item: RacerData?, expanded: Boolean) {
        dataItem = item
        // Throws if item is null; callers must always pass a racer.
        tvBibNumber.text = dataItem!!.bibNumber.toString()

        // A run number of zero shows no run label, also in a recycled view.
        if (dataItem!!.runNumber > 0) {
            tvRunNumber.text = "Run " + dataItem!!.runNumber
        } else {
            tvRunNumber.text = ""
        }

        if (dataItem!!.racer == null) {
            tvName.setText(R.string.unknown_racer)
            tvClass.text = ""
            tvBirth.text = ""
        } else {
            tvName.text = dataItem!!.racer.name
            // Uses the first letter of the gender name; an empty name would throw here.
            tvClass.text = dataItem!!.getAgeClass().name + "/" + dataItem!!.gender.name.substring(0, 1)
            tvBirth.text = dataItem!!.racer.birthYear.toString() + " " + dataItem!!.gender.name[0]
        }

        tvStartTime.text = dataItem!!.shortStartTime

        refreshRaceTimes()

        // Initially show the secondary view if the RacerData item is selected
        if (expanded)
            forceExpand()
        else
            forceCollapse()

    }

    /**
     * Split values are treated as milliseconds and shown in seconds, e.g. 12345 becomes 12.345
     * before formatting.
     */
    fun refreshRaceTimes() {
        formatRaceTime(dataItem!!, tvDuration, extendTimes)
        if (extendTimes) {
            tvSplitTimeOne.text = NumberStuff.raceTimeExtendedFormat.format((dataItem!!.split1 / 1000f).toDouble())
            tvSplitTimeTwo.text = NumberStuff.raceTimeExtendedFormat.format((dataItem!!.split2 / 1000f).toDouble())
            tvSplitTimeThree.text = NumberStuff.raceTimeExtendedFormat.format((dataItem!!.split3 / 1000f).toDouble())
        } else {
            tvSplitTimeOne.text = NumberStuff.raceTimeFormat.format((dataItem!!.split1 / 1000f).toDouble())
            tvSplitTimeTwo.text = NumberStuff.raceTimeFormat.format((dataItem!!.split2 / 1000f).toDouble())
            tvSplitTimeThree.text = NumberStuff.raceTimeFormat.format((dataItem!!.split3 / 1000f).toDouble())
        }
    }

    /**
     * Show the secondary run data view
     */
    fun expand() {
        if (isExpanded) {
            return
        }
        // The duration tap toggles extended digits only while expanded, so it is made clickable
        // here.
        tvDuration.isClickable = true
        val anim = ExpandCollapseAnimation(secondaryLayout, ANIM_DURATION, ExpandCollapseAnimation.EXPAND)
        // Without a measured height the expand animation would grow to zero and show nothing until
        // it ends.
        anim.height = viewHeight
        secondaryLayout.startAnimation(anim)
        isExpanded = true
    }

    /**
     * Hide the secondary run data view.
     */
    fun collapse() {
        if (!isExpanded) {
            return
        }
        tvDuration.isClickable = false
        val anim = ExpandCollapseAnimation(secondaryLayout, ANIM_DURATION, ExpandCollapseAnimation.COLLAPSE)
        // Saves the current height before it shrinks so a later expand can animate back to it.
        viewHeight = anim.height
        secondaryLayout.startAnimation(anim)
        isExpanded = false
        // Collapsing always resets to the short time format so the row matches other collapsed
        // rows.
        extendTimes = false
        refreshRaceTimes()
    }

    // Bypass animation and show a collapsed display of the secondary run data view immediately
    fun forceCollapse() {
        // Until the layout listener or a posted read has cached a height, hiding now would leave
        // expand with no height to animate to.
        if (viewHeight == 0) {
            // The secondary view hasnt been measured yet so we have to do it just when it becomes visible
            post {
                viewHeight = secondaryLayout.height
                forceCollapse()
            }
        } else {
            secondaryLayout.visibility = View.GONE
            isExpanded = false
            tvDuration.isClickable = false
        }
    }

    // Bypass animation and show a expanded display of the secondary run data view immediately
    fun forceExpand() {
        secondaryLayout.visibility = View.VISIBLE
        isExpanded = true
        tvDuration.isClickable = true
    }

    companion object {
        private val TAG = "RacerDataView"
    }
}
