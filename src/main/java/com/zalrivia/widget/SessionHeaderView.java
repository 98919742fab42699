/*
 * A vertical LinearLayout that inflates one session-data layout and fills its text views for
 * session number, hill/event, team/start list and date/time. setSession looks up a Session by
 * timer address and number, then formats each field through the three setter helpers. When no
 * session is found, it blanks those fields and shows a missing-data message instead. init must run
 * before any setter, because every setter reads views inside the inflated layout.
 */
package com.zalrivia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.database.RacerData;
import com.zalrivia.database.Session;

/**
 * Displays a brief text description of session, specified by timerID and session number
 *
 *
 */
public class SessionHeaderView extends LinearLayout {
    Context mContext;
    /**
     * Inflated child that holds every text view; it is null until init runs.
     */
    View layout;

    /**
     * Holds -1 until setSession is first called.
     */
    public int currentSessionNumber = -1; //TODO: do away with this, just use database callback
    public String timerAddress = "";

    public SessionHeaderView(Context context) {
        super(context);
        mContext=context;
        init();
    }
    public SessionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        init();

    }

    /**
     * Common parts of constructors
     */
    public void init(){
        this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        // Inflating with this as parent but not attaching it lets the layout's own layout params
        // be resolved, and the next line then attaches it once.
        layout = LayoutInflater.from(mContext).inflate(R.layout.view_session_secondary_data, this, false);
        this.addView(layout);

    }

    /**
     * Sets session information from session number
     */
    public void setSession(String timerAddress, int number, RacerData.SortType sortType){
        this.currentSessionNumber = number;
        this.timerAddress = timerAddress;
        Session session = Session.getSessionForNumber(timerAddress, currentSessionNumber);
        if (session!=null){
            ((TextView)layout.findViewById(R.id.tvSession)).setText("Session "+session.sessionNumber);
            setHillEvent(session.hillName, session.event);
            // The " / " separator appears only when both team name and start-list name are
            // non-empty, so "Blue" with "" gives just "Blue".
            if (session.startList != null){
                setSessionName(session.startList.teamName+(
                        !session.startList.teamName.isEmpty()&&!session.startList.startListName.isEmpty()?" / ":"")+
                        session.startList.startListName);
            } else {
                setSessionName("");
            }
            setDateTime(session.startDate, session.startDateTime);
            
        } else{
            // Clearing every field stops text from an earlier session staying on screen.
            setHillEvent("", "");
            setSessionName("");
            setDateTime("", "");
            ((TextView)layout.findViewById(R.id.tvSession)).setText("Session data missing");
        }
    }

    /**
     * Sets session name text - "Team Name / Starting list"
     */
    public void setSessionName(String name){
        ((TextView)layout.findViewById(R.id.tvTeamName)).setText(name);
    }

    /**
     * Sets hill / event in the form "Hill/Event"
     */
    public void setHillEvent(String hill, String event) {
        // A null argument clears the field, and "/" joins the parts only when both are non-empty.
        if (event != null && hill !=null)
            ((TextView)layout.findViewById(R.id.tvHillEvent)).setText(hill+(!event.isEmpty()&&!hill.isEmpty()?"/":"")+event);
        else
            ((TextView)layout.findViewById(R.id.tvHillEvent)).setText("");
    }
    /**
     * Sets date / time in the form: "date time"
     */
    public void setDateTime(String date, String time){
        // The space is added only when time is non-empty, so "Mon" with "10:00" gives "Mon 10:00".
        if (date != null && time !=null)
            ((TextView)layout.findViewById(R.id.tvDate)).setText(date+(time.isEmpty()?"":" ")+time);
        else
            ((TextView)layout.findViewById(R.id.tvDate)).setText("");

    }

}
