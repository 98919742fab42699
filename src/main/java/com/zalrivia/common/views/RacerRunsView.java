/*
 * Card that shows one racer's bib number and name, plus a row for each run with its run time and
 * three split times. setItem fills the header from the first RacerData and reuses existing run
 * rows by index. It inflates new rows when there are more runs than rows and hides spare rows.
 * Tapping a run time or the split text toggles between two and three decimals. NumberStuff and Px
 * must be initialized first.
 */
package com.zalrivia.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.common.database.RacerData;
import com.zalrivia.common.util.NumberStuff;
import com.zalrivia.common.util.Px;
import com.zalrivia.old.items.RacerRuns;

@Deprecated
public class RacerRunsView extends RelativeLayout {

    private TextView tvBibNumber;
    private TextView tvRacerName;
    private LinearLayout runsLayout;

    /**
     * The item last passed to setItem; its data list holds one RacerData per run, shown as Run 1,
     * Run 2 and so on.
     */
    RacerRuns racerRunsItem;

    /**
     * Shared by every row, so one tap flips the flag for all rows, though only the tapped row is
     * redrawn until setItem runs again.
     */
    boolean runTimeExpanded = false;
    boolean splitTimesExpanded = false;

    int mainBlueColor;

    public RacerRunsView(Context context) {
        super(context);
        init();
    }

    public RacerRunsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RacerRunsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    static class RunsViewHolder {
        public TextView title;
        public TextView runTime;
        public TextView splitTimes;
    }

    private void init() {
        inflate(getContext(), R.layout.view_racer_runs, this);
        setBackgroundResource(android.R.color.white);

        // 16 dp on every side; Px.fromDP throws here if Px.init has not run.
        int padding = Px.fromDP(16);
        setPadding(padding, padding, padding, padding);

        tvBibNumber = findViewById(R.id.tvBibNumber);
        tvRacerName = findViewById(R.id.tvName);
        runsLayout = findViewById(R.id.runsLayout);

        mainBlueColor = getContext().getResources().getColor(R.color.MainBlue);
    }

    /**
     * Disqualified is checked first, so it shows red with a time even when didNotFinish is set; a
     * DNF shows gray "DNF" only, and other runs use the main blue.
     */
    private void formatRaceTime(RacerData data, TextView textView, boolean extended) {

        if (data.disqualified) {
            textView.setTextColor(Color.RED);
        } else if (data.didNotFinish) {
            textView.setTextColor(Color.GRAY);
            textView.setText("DNF");
            return;
        } else {
            textView.setTextColor(mainBlueColor);
        }

        // Started but not finished shows "On Course"; otherwise finishTime in milliseconds is
        // shown in seconds, so 65432 gives "65.43", or "65.432" when extended.
        if (data.startTime > 0 && data.finishTime == 0) {
            textView.setText("On Course");
        } else if (extended) {
            textView.setText(NumberStuff.raceTimeExtendedFormat.format(data.finishTime / 1000.0f));
        } else {
            textView.setText(NumberStuff.raceTimeFormat.format(data.finishTime / 1000.0f));
        }

    }

    public void setItem(RacerRuns item) {
        this.racerRunsItem = item;

        // An empty or missing run list returns early and leaves the header and rows from the
        // previous item on screen.
        if (this.racerRunsItem.data == null || this.racerRunsItem.data.size() <= 0) {
            return;
        }

        // Bib and name come from the first run only; a missing racer shows "Unknown Racer".
        tvBibNumber.setText(Integer.toString(this.racerRunsItem.data.get(0).bibNumber));
        tvRacerName.setText(this.racerRunsItem.data.get(0).racer == null ? "Unknown Racer" : this.racerRunsItem.data.get(0).racer.name);


        Log.i("DEBUG", "setItem runs layout child count:" + runsLayout.getChildCount());
        Log.i("DEBUG", "runs count:" + this.racerRunsItem.data.size());

        int n = 0;
        while (n < this.racerRunsItem.data.size()) {
            int i = n++;
            Log.i("DEBUG", "loop index:" + i + " child count:" + runsLayout.getChildCount());
            RunsViewHolder holder;
            // Rows are reused by position: child i is this run's row if it exists. Otherwise a new
            // row is inflated, its views are cached in a holder as the tag, and the row is
            // appended at index i.
            RelativeLayout child = (RelativeLayout)runsLayout.getChildAt(i);

            if (child == null) {
                Log.w("DEBUG", "child view null");
                child = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.view_run_time, runsLayout, false);
                holder = new RunsViewHolder();
                holder.title = child.findViewById(R.id.tvTitle);
                holder.runTime = child.findViewById(R.id.tvRunTime);
                holder.splitTimes = child.findViewById(R.id.tvSplitTimes);
                child.setTag(holder);
                runsLayout.addView(child);
            } else {
                Log.w("DEBUG", "child view not null");
                holder = (RunsViewHolder) child.getTag();
            }

            final RunsViewHolder holder2 = holder;
            final RacerData racerItem = this.racerRunsItem.data.get(i);

            if (holder2 == null)
                Log.e("DEBUG", "holder was null");

            holder2.title.setText("Run " + Integer.toString(i + 1) +": ");

            // Run runTime
            formatRaceTime(this.racerRunsItem.data.get(i), holder.runTime, runTimeExpanded);
            // Listeners are replaced on every setItem, so a reused row always toggles the run it
            // now shows.
            holder.runTime.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    runTimeExpanded = !runTimeExpanded;

                    formatRaceTime(racerItem, holder2.runTime, runTimeExpanded);
                }
            });

            // Splits in milliseconds are shown as seconds joined by "/", so 12340, 25000 and 0
            // become "12.34/25.00/0.00".
            holder.splitTimes.setText(NumberStuff.raceTimeFormat.format(racerItem.split1 / 1000.0f) + "/" +
                    NumberStuff.raceTimeFormat.format(racerItem.split2 / 1000.0f) + "/" +
                    NumberStuff.raceTimeFormat.format(racerItem.split3 / 1000.0f));
            holder.splitTimes.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    splitTimesExpanded = !splitTimesExpanded;
                    if (splitTimesExpanded) {
                        holder2.splitTimes.setText(NumberStuff.raceTimeExtendedFormat.format(racerItem.split1 / 1000.0f) + "/" +
                                NumberStuff.raceTimeExtendedFormat.format(racerItem.split2 / 1000.0f) + "/" +
                                NumberStuff.raceTimeExtendedFormat.format(racerItem.split3 / 1000.0f));
                    } else {
                        holder2.splitTimes.setText(NumberStuff.raceTimeFormat.format(racerItem.split1 / 1000.0f) + "/" +
                                NumberStuff.raceTimeFormat.format(racerItem.split2 / 1000.0f) + "/" +
                                NumberStuff.raceTimeFormat.format(racerItem.split3 / 1000.0f));
                    }

                }
            });

            // Shown again because a row hidden for a shorter earlier item may be reused here.
            child.setVisibility(View.VISIBLE);
        }

        // if the number of runs is less than the number of views we currently have then
        // hide the extra views
        for (int r = this.racerRunsItem.data.size(); r < runsLayout.getChildCount(); r++) {
            // For example, 2 runs and 4 existing rows set the third and fourth rows to GONE, which
            // keeps them attached for later reuse.
            runsLayout.getChildAt(r).setVisibility(View.GONE);
        }
    }

    public void updateTimes() {
    }
}
