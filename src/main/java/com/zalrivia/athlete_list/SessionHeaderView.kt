/*
 * A vertical LinearLayout inflates one child layout and fills its text views with header details
 * for a session, looked up by timer address and session number. setSession stores both keys,
 * fetches the session through Session.getSessionForNumber, and passes its fields to setHillEvent,
 * setSessionName and setDateTime. When no session is found, those views are blanked and a notice
 * is shown instead. Both constructors call init, so layout is inflated before any setter runs.
 */
package com.zalrivia.athlete_list

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrivia.R
import com.zalrivia.common.database.RacerData
import com.zalrivia.common.database.Session

class SessionHeaderView : LinearLayout {

    internal lateinit var layout: View
    internal var mContext: Context

    var timerAddress = ""
    /**
     * Stays -1 until setSession is first called.
     */
    var currentSessionNumber: Int = -1

    constructor(context: Context) : super(context) {
        mContext = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        init()
    }

    fun init() {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        orientation = LinearLayout.VERTICAL

        // The layout is inflated with attachToRoot false and then added with addView, so layout
        // holds the inflated root rather than this view.
        layout = LayoutInflater.from(mContext).inflate(R.layout.view_session_secondary_data, this, false)
        addView(layout)
    }

    fun setSession(timerAddress: String, number: Int, sortType: RacerData.SortType) {
        currentSessionNumber = number
        this.timerAddress = timerAddress

        val currentSession = Session.getSessionForNumber(timerAddress, number)

        if (currentSession != null) {
            layout.findViewById<TextView>(R.id.tvSession).text = "Session ${currentSession.sessionNumber}"
            setHillEvent(currentSession.hillName, currentSession.event)
            val list = currentSession.startList
            if (list != null) {
                // The slash goes in only when both names are non-empty. For example, "A" and "B"
                // give "A / B", while "" and "B" give "B".
                setSessionName("${list.teamName}${if (list.teamName.isNotEmpty() && list.startListName.isNotEmpty()) " / " else ""}${list.startListName}")
            }
            else setSessionName("")
            setDateTime(currentSession.startDate, currentSession.startDateTime)
        }
        else {
            setHillEvent("", "")
            setSessionName("")
            setDateTime("", "")
            layout.findViewById<TextView>(R.id.tvSession).text = "Session data missing"
        }
    }

    fun setSessionName(name: String) {
        layout.findViewById<TextView>(R.id.tvTeamName).text = name
    }

    /**
     * If either value is null, the text is cleared. Otherwise "/" joins them only when both are
     * non-empty, so "K90" and "Jump" give "K90/Jump".
     */
    fun setHillEvent(hill: String?, event: String?) {
        if (event == null || hill == null)
            layout.findViewById<TextView>(R.id.tvHillEvent).text = ""
        else
            layout.findViewById<TextView>(R.id.tvHillEvent).text = "$hill${if (event.isNotEmpty() && hill.isNotEmpty()) "/" else ""}$event"
    }

    /**
     * A space is added whenever time is non-empty, whatever date holds.
     */
    fun setDateTime(date: String?, time: String?) {
        if (date == null || time == null)
            layout.findViewById<TextView>(R.id.tvDate).text = ""
        else
            layout.findViewById<TextView>(R.id.tvDate).text = "$date${if (time.isNotEmpty()) " " else ""}$time"
    }
}
