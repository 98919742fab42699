/*
 * Shows all runs of one racer as a card: the bib and name come from the first run, then one row
 * per run shows its time and its splits joined by slashes. setItem reuses the row views already in
 * runsLayout by index, inflates and tags a new row with a view holder only when that index has
 * none, and hides leftover rows. This lets one card be rebound to racers with different run
 * counts. Two flags shared by every row pick short or extended precision for run times and for
 * splits; a tap flips the flag but rewrites only the tapped row.
 */
package com.zalrivia.adapters.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.database.RacerData;
import com.zalrivia.items.RacerRuns;
import com.zalrivia.util.NumberStuff;
import com.zalrivia.util.Px;

public class RacerRunsView extends RelativeLayout implements ListItemClickInterface {
	
	RacerRuns racerRunsItem;
	
	private TextView tvBibNumber, tvRacerName;
	private LinearLayout runsLayout;
	
	/**
	 * Shared by all rows and kept across setItem calls, so other rows pick up a flipped flag only
	 * when they are next bound.
	 */
	boolean runTimeExpanded = false, splitTimesExpanded = false;
	
	public RacerRunsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RacerRunsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RacerRunsView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		inflate(getContext(), R.layout.view_racer_runs, this);
		setBackgroundResource(android.R.color.white);
		// 16 dp converted to pixels and applied on every side.
		int pad = Px.fromDP(16f);
		setPadding(pad, pad, pad, pad);
		tvBibNumber = (TextView) findViewById(R.id.tvBibNumber);
		tvRacerName = (TextView) findViewById(R.id.tvName);
		runsLayout = (LinearLayout) findViewById(R.id.runsLayout);
	}
	
	/**
	 * A null or empty run list changes nothing, so the card keeps showing the previous item.
	 */
	public void setItem(RacerRuns item) {
		racerRunsItem = item;
		
		if (racerRunsItem.data != null && racerRunsItem.data.size() > 0) {
			tvBibNumber.setText(Integer.toString(racerRunsItem.data.get(0).bibNumber));
			tvRacerName.setText(
				(racerRunsItem.data.get(0).racer == null)
				? "Unknown Racer"
				: racerRunsItem.data.get(0).racer.name
			);
			
			Log.i("DEBUG", "setItem runs layout child count:" + runsLayout.getChildCount());
			Log.i("DEBUG", "runs count:" + racerRunsItem.data.size());
			
			for (int i = 0; i < racerRunsItem.data.size(); i++) {
				Log.i("DEBUG", "loop index:" + i + " child count:" + runsLayout.getChildCount());
				// getChildAt returns null past the last child, which is how a row that has to be
				// created is detected.
				RelativeLayout runView = (RelativeLayout) runsLayout.getChildAt(i);
				
				RunsViewHolder holder;
				if (runView == null) {
					Log.w("DEBUG", "child view null");
					// Inflated without attaching, then tagged with its holder and added by addView
					// below.
					runView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
						R.layout.view_run_time,
						runsLayout,
						false
					);
					holder = new RunsViewHolder();
					holder.title = (TextView) runView.findViewById(R.id.tvTitle);
					holder.runTime = (TextView) runView.findViewById(R.id.tvRunTime);
					holder.splitTimes = (TextView) runView.findViewById(R.id.tvSplitTimes);
					runView.setTag(holder);
					runsLayout.addView(runView);
				} else {
					Log.w("DEBUG", "child view not null");
					holder = (RunsViewHolder) runView.getTag();
				}
				final RacerData racerItem = racerRunsItem.data.get(i);
				
				if (holder == null)
					Log.e("DEBUG", "holder was null");
				// Titles count from one, e.g. index 0 gives "Run 1: ".
				holder.title.setText("Run " + Integer.toString(i+1) + ": ");
				
				// set run times
				racerRunsItem.data.get(i).showRaceTime(holder.runTime, runTimeExpanded);
				
				// A final copy is needed because holder is assigned in two branches and the
				// anonymous listeners must capture it.
				final RunsViewHolder capturedHolder = holder;
				
				// Replaced on each bind, so a reused row's listener always refers to the run now
				// shown.
				holder.runTime.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						runTimeExpanded = !runTimeExpanded;
						racerItem.showRaceTime(capturedHolder.runTime, runTimeExpanded);
					}
				});
				
				// Splits joined by "/", e.g. "12.3/25.6/40.1", in the format the shared flag selects.
				holder.splitTimes.setText(
					(splitTimesExpanded ? NumberStuff.raceTimeExtendedFormat : NumberStuff.raceTimeFormat).format((float) racerItem.split1 / 1000) +
					"/" +
					(splitTimesExpanded ? NumberStuff.raceTimeExtendedFormat : NumberStuff.raceTimeFormat).format((float) racerItem.split2 / 1000) +
					"/" +
					(splitTimesExpanded ? NumberStuff.raceTimeExtendedFormat : NumberStuff.raceTimeFormat).format((float) racerItem.split3 / 1000)
				);
				
				// Flips the shared split flag and rewrites only this row's splits; other rows keep
				// their old format until rebound.
				holder.splitTimes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						splitTimesExpanded = !splitTimesExpanded;
						if (splitTimesExpanded)
						{
							capturedHolder.splitTimes.setText(
								NumberStuff.raceTimeExtendedFormat.format((float) racerItem.split1 / 1000) +
								"/" +
								NumberStuff.raceTimeExtendedFormat.format((float) racerItem.split2 / 1000) +
								"/" +
								NumberStuff.raceTimeExtendedFormat.format((float) racerItem.split3 / 1000)
							);
						} else {
							capturedHolder.splitTimes.setText(
								NumberStuff.raceTimeFormat.format((float) racerItem.split1 / 1000) +
								"/" +
								NumberStuff.raceTimeFormat.format((float) racerItem.split2 / 1000) +
								"/" +
								NumberStuff.raceTimeFormat.format((float) racerItem.split3 / 1000)
							);
						}
					}
				});
				
				// A reused row may have been hidden by an earlier bind with fewer runs, so it is
				// shown again.
				runView.setVisibility(RelativeLayout.VISIBLE);
			}
			
			// Rows beyond the run count stay attached but hidden, e.g. five rows bound to three
			// runs hide indices 3 and 4.
			for (int i = racerRunsItem.data.size(); i < runsLayout.getChildCount(); i++) {
				runsLayout.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}
	
	public void updateTimes() {
		
	}

	@Override
	public void onItemClick() {
		
	}
	
	/**
	 * Caches a row's three text views in the row's tag, so rebinding skips the view lookups.
	 */
	static class RunsViewHolder {
		public TextView title;
		public TextView runTime;
		public TextView splitTimes;
	}
}
