/*
 * Supplies the rows of a sticky-header list of racer results, loaded from RacerData in the current
 * sort order and grouped under one header per timer address and session number. refresh reloads
 * the list, and refreshRacers also links each entry again to its active racer from its session's
 * start list before redrawing. Expanded rows are kept by position in expandedItems, which
 * setSortType clears before reloading because a new order moves entries to other positions. Rows
 * use the class layout when sorted by CLASS.
 */
package com.zalrivia.athlete_list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.zalrivia.R
import com.zalrivia.common.database.Racer
import com.zalrivia.common.database.RacerData
import com.zalrivia.common.database.Session
import java.util.TreeSet
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

class RacerHistoryAdapter(context: Context) : BaseAdapter(), StickyListHeadersAdapter {

    internal var racerData: List<RacerData>? = ArrayList(0)
    internal var inflater: LayoutInflater = LayoutInflater.from(context)
    internal var sortType = RacerData.SortType.START_ORDER
    /**
     * Holds list positions rather than entries, so an index refers to whatever entry is at that
     * position now.
     */
    internal var expandedItems = TreeSet<Int>()

    fun refresh() {
        racerData = RacerData.getSortedRacers(sortType)
        notifyDataSetChanged()
    }

    fun refreshRacers() {
        racerData = RacerData.getSortedRacers(sortType)

        for (data in racerData!!) {
            val session = Session.getSessionForNumber(data.timerAddress, data.sessionNumber)
            // Entries whose session is missing or has no start list keep their current racer and
            // are not saved.
            if (session?.startList != null) {
                data.racer = Racer.getActiveRacer(session.startList, data.bibNumber)
                data.save()
            }
        }

        notifyDataSetChanged()
    }

    fun setSortType(type: RacerData.SortType) {
        expandedItems.clear()
        sortType = type
        refresh()
    }

    override fun getCount(): Int = if (racerData != null) racerData!!.size else 0

    override fun getItem(position: Int): Any? = if (racerData != null && racerData!!.size > position) racerData!![position] else null

    fun getRacerDataItem(position: Int): RacerData? = if (racerData != null && position < racerData!!.size) racerData!![position] else null

    override fun getViewTypeCount(): Int = 2

    /**
     * Every row has the same type for a given sort, 1 for CLASS and 0 otherwise, so a view that is
     * handed back for reuse always has the layout that getView would create.
     */
    override fun getItemViewType(position: Int): Int = if (sortType == RacerData.SortType.CLASS) 1 else 0

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val isExpanded = expandedItems.contains(position)

        val view = convertView as RacerDataView? ?: RacerDataView(parent.context, if (sortType == RacerData.SortType.CLASS) R.layout.view_racer_data_class else R.layout.view_racer_data)
        view.setItem(getRacerDataItem(position), isExpanded)

        return view
    }

    override fun getHeaderView(position: Int, view: View?, viewGroup: ViewGroup): View {
        val layout = view as SessionHeaderView? ?: SessionHeaderView(viewGroup.context)
        // The position must be in range, or the non-null assertion throws.
        val racerDataItem = getRacerDataItem(position)!!
        layout.setSession(racerDataItem.timerAddress, racerDataItem.sessionNumber, sortType)
        return layout
    }

    override fun getHeaderId(position: Int): Long {
        val racerDataItem = getRacerDataItem(position)!!
        // Rows with equal session number and timer address get the same id and share one header,
        // e.g. session 3 on an address whose hash is 100 gives 103.
        return racerDataItem.sessionNumber.toLong() + racerDataItem.timerAddress.hashCode()
    }

    /**
     * Only records the state and does not call notifyDataSetChanged, so the row shows the change
     * only when the list redraws it.
     */
    fun setExpanded(position: Int, expand: Boolean) {
        if (expand) {
            expandedItems.add(position)
        } else {
            expandedItems.remove(position)
        }
    }

    fun getSortType(): RacerData.SortType = sortType

    companion object {
        private var TAG = "RacerHistoryAdapter"

        fun getTAG(): String {
            return TAG
        }
    }

}
