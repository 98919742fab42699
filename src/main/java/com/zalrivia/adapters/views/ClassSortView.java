/*
 * Shows one race result row whose secondary panel of splits, start time, birth year and run number
 * opens and closes under the bib, name, class and time. init inflates the layout, measures the
 * panel once on its first nonzero global layout, remembers that height and hides the panel. expand
 * and collapse then animate between hidden and that height, while forceExpand and forceCollapse
 * switch instantly. setItem must run before any method that refreshes times, since they all read
 * dataItem. While the row is expanded, a tap on the time or the split area flips between short and
 * extended precision.
 */
package com.zalrivia.adapters.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.anim.ExpandCollapseAnimation;
import com.zalrivia.database.RacerData;
import com.zalrivia.util.NumberStuff;

public class ClassSortView extends LinearLayout implements ListItemClickInterface {
	TextView tvClass, tvBibNumber, tvName, tvTime, tvSplitTimeOne, tvSplitTimeTwo, 
		tvSplitTimeThree, tvStartTime, tvBirth, tvRunNumber;
	/**
	 * Selects the extended rather than the short time format, and is reset to false whenever the
	 * panel closes.
	 */
	boolean extendTimes = false;
	View secondaryLayout;
	/**
	 * Panel height in pixels, captured by the layout listener or the collapse animation; zero
	 * means not yet measured, and forceCollapse waits for a nonzero value.
	 */
	int viewHeight;
	/**
	 * Passed as the speed argument of every expand and collapse animation.
	 */
	final int SPEED = 100;
	/**
	 * Keeps repeated expand or collapse calls from running twice, and gates the precision toggle.
	 */
	boolean isExpanded = false;
	RacerData dataItem;
	
	public ClassSortView(Context context) {
		super(context);
		init();
	}
	
	public ClassSortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		inflate(getContext(), R.layout.view_class_sort, this);
		tvClass = (TextView) findViewById(R.id.tvClass);
		tvBibNumber = (TextView) findViewById(R.id.tvBibNumber);
		tvName = (TextView) findViewById(R.id.tvName);
		tvTime = (TextView) findViewById(R.id.tvTime);
		// The listener is attached once here and ignores taps while collapsed; setting a listener
		// makes a view clickable, so the clickable flag is reset right after it.
		tvTime.setOnClickListener(extensionClick);
		// Stays unclickable until expand() or forceExpand(), so tapping the time only toggles
		// precision while the panel is open.
		tvTime.setClickable(false);
		
		//find the collapsed stuff
		secondaryLayout = findViewById(R.id.llSecondaryRunDataLayout);
		tvSplitTimeOne = (TextView) findViewById(R.id.tvSplitTimeOne);
		tvSplitTimeTwo = (TextView) findViewById(R.id.tvSplitTimeTwo);
		tvSplitTimeThree = (TextView) findViewById(R.id.tvSplitTimeThree);
		tvStartTime = (TextView) findViewById(R.id.tvStartTime);
		tvBirth = (TextView) findViewById(R.id.tvBirth);
		tvRunNumber = (TextView) findViewById(R.id.tvRunNumber);
		// The panel must be laid out visibly once to learn its natural height; passes where it
		// still measures zero are ignored, and the first real one stores the height, removes the
		// listener so this happens only once, and hides the panel.
		secondaryLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (secondaryLayout.getMeasuredHeight() != 0) {
					viewHeight = secondaryLayout.getHeight();
					// The removal method has a different name below API 16, so the older one is
					// used there.
					if (Build.VERSION.SDK_INT < 16) {
						secondaryLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						secondaryLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					secondaryLayout.setVisibility(GONE);
				}
			}
		});
		
		// Taps anywhere on the split times also toggle precision, but only while expanded.
		findViewById(R.id.llSplitTimes).setOnClickListener(extensionClick);
	}
	
	/**
	 * Shared by the time and split views, and ignored while collapsed so a hidden panel never
	 * changes format.
	 */
	OnClickListener extensionClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isExpanded) {
				extendTimes = !extendTimes;
				refreshRaceTimes();
			}
		}
	};
	
	OnClickListener expansionClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onItemClick();
		}
	};
	
	// refresh the displayed race and split times
	public void refreshRaceTimes() {
		// Requires setItem to have run. The data item formats the main time itself; the splits are
		// milliseconds divided by 1000, e.g. a split1 of 12345 becomes 12.345 seconds before
		// formatting.
		dataItem.showRaceTime(tvTime, extendTimes);
		if (extendTimes) {
			tvSplitTimeOne.setText(NumberStuff.raceTimeExtendedFormat.format(dataItem.split1 / 1000f));
			tvSplitTimeTwo.setText(NumberStuff.raceTimeExtendedFormat.format(dataItem.split2 / 1000f));
			tvSplitTimeThree.setText(NumberStuff.raceTimeExtendedFormat.format(dataItem.split3 / 1000f));
		} else {
			tvSplitTimeOne.setText(NumberStuff.raceTimeFormat.format(dataItem.split1 / 1000f));
			tvSplitTimeTwo.setText(NumberStuff.raceTimeFormat.format(dataItem.split2 / 1000f));
			tvSplitTimeThree.setText(NumberStuff.raceTimeFormat.format(dataItem.split3 / 1000f));
		}
	}
	
	/**
	 * Binds a data item and rewrites every field, so a reused row carries nothing over from its
	 * previous item; a missing racer gets a placeholder name and blank class and birth year.
	 */
	public void setItem(RacerData item) {
		dataItem = item;
		tvBibNumber.setText(String.valueOf(dataItem.bibNumber));
		// A run number of zero or less clears the field, so a reused row shows no stale run.
		tvRunNumber.setText(dataItem.runNumber > 0 ? "Run " + dataItem.runNumber : "");
		if (dataItem.racer == null) {
			tvName.setText("Unknown Racer");
			tvClass.setText("");
			tvBirth.setText("");
		} else {
			tvName.setText(dataItem.racer.name);
			// The class label is the age class name, a slash, then the first character of the
			// gender's name.
			tvClass.setText(dataItem.getAgeClass().name() + "/" + dataItem.getGender().name().substring(0, 1));
			tvBirth.setText(Integer.toString(dataItem.racer.birthYear));
		}	
		tvStartTime.setText(dataItem.getShortStartTime());
		refreshRaceTimes();
	}
	
	/**
	 * Makes the time tappable and animates the panel open to the measured height; calling it while
	 * already expanded does nothing.
	 */
	public void expand() {
		if (!isExpanded) {
			tvTime.setClickable(true);
			ExpandCollapseAnimation expandAni = new ExpandCollapseAnimation(secondaryLayout, SPEED, 0);
			expandAni.setHeight(viewHeight);
			secondaryLayout.startAnimation(expandAni);
			isExpanded = true;
		}
	}
	
	public void collapse() {
		if (isExpanded) {
			tvTime.setClickable(false);
			ExpandCollapseAnimation collapseAni = new ExpandCollapseAnimation(secondaryLayout, SPEED, 1);
			// Keeps the height the collapse animation reports, so the next expand opens to it.
			viewHeight = collapseAni.getHeight();
			secondaryLayout.startAnimation(collapseAni);
			isExpanded = false;
			// Closing drops extended precision and redraws, so the row reopens in the short
			// format.
			extendTimes = false;
			refreshRaceTimes();
		}
	}
	
	/**
	 * Hides the panel instantly. If no height has been measured yet, it posts itself to run after
	 * the pending layout, reads the current height and tries again, repeating until a nonzero
	 * height is seen.
	 */
	public void forceCollapse() {
		if (viewHeight == 0) {
			post(new Runnable() {
				@Override
				public void run() {
					viewHeight = secondaryLayout.getHeight();
					forceCollapse();
				}
			});
		} else {
			secondaryLayout.setVisibility(GONE);
			isExpanded = false;
			tvTime.setClickable(false);
			// As in collapse(), the row returns to the short time format.
			extendTimes = false;
			refreshRaceTimes();
		}
	}
	
	/**
	 * Shows the panel without animation and leaves the precision flag and the displayed text as
	 * they are.
	 */
	public void forceExpand() {
		secondaryLayout.setVisibility(VISIBLE);
		isExpanded = true;
		tvTime.setClickable(true);
	}

	@Override
	public void onItemClick() {
		if (isExpanded) {
			collapse();
		} else {
			expand();
		}
	}
}
