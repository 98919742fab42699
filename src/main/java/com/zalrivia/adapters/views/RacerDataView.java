/*
 * Shows one racer's result row: bib, name, class and duration are always visible, above a
 * secondary panel of splits, start time, birth year and run number that opens and closes. init
 * inflates the layout, captures the panel's natural height on its first nonzero global layout,
 * then hides the panel. expand and collapse animate using that height, while forceExpand and
 * forceCollapse switch without animation. The duration view's listener is swapped with the state:
 * it toggles precision while expanded, reopens the panel after an animated collapse, and is
 * removed after forceCollapse. setItem must come before any time refresh, because those read
 * dataItem.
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

public class RacerDataView extends LinearLayout implements ListItemClickInterface {
	TextView tvBibNumber, tvName, tvDuration, tvClass, tvSplitTimeOne, tvSplitTimeTwo, 
		tvSplitTimeThree, tvStartTime, tvBirth, tvRunNumber;
	View secondaryLayout;
	/**
	 * Measured panel height in pixels; zero until the first real layout or a collapse animation
	 * supplies it.
	 */
	int viewHeight;
	final int SPEED = 100;
	/**
	 * Keeps repeated expand or collapse calls from running twice, and gates the precision toggle.
	 */
	boolean isExpanded = false;
	RacerData dataItem;
	/**
	 * True while times show in the extended format; every close resets it.
	 */
	boolean extendTimes = false;
	
	public RacerDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RacerDataView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RacerDataView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		inflate(getContext(), R.layout.view_racer_data, this);
		tvBibNumber = (TextView) findViewById(R.id.tvBibNumber);
		tvName = (TextView) findViewById(R.id.tvName);
		// No listener is set here; expand, collapse and the force methods install the duration's
		// click behaviour.
		tvDuration = (TextView) findViewById(R.id.tvDuration);
		tvClass = (TextView) findViewById(R.id.tvClass);
		
		//find the collapsed stuff
		secondaryLayout = findViewById(R.id.llSecondaryRunDataLayout);
		tvSplitTimeOne = (TextView) findViewById(R.id.tvSplitTimeOne);
		tvSplitTimeTwo = (TextView) findViewById(R.id.tvSplitTimeTwo);
		tvSplitTimeThree = (TextView) findViewById(R.id.tvSplitTimeThree);
		tvStartTime = (TextView) findViewById(R.id.tvStartTime);
		tvBirth = (TextView) findViewById(R.id.tvBirth);
		tvRunNumber = (TextView) findViewById(R.id.tvRunNumber);
		// The panel has to be laid out visibly once to learn its natural height; zero-height
		// passes are skipped, and the first real one records the height, unregisters the listener
		// and hides the panel.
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
		
		// The split area toggles precision too, though only while expanded.
		findViewById(R.id.llSplitTimes).setOnClickListener(extensionClick);
	}
	
	/**
	 * Rewrites every field from the new item, so nothing from a recycled row survives; without a
	 * racer the name becomes a placeholder and class and birth year are blanked.
	 */
	public void setItem(RacerData item) {
		dataItem = item;
		if (dataItem.racer == null) {
			tvName.setText("Unknown Racer");
		} else {
			tvName.setText(dataItem.racer.name);
		}
		tvBibNumber.setText(String.valueOf(dataItem.bibNumber));
		// Zero or negative run numbers clear the field, so a reused row shows no stale run.
		tvRunNumber.setText(dataItem.runNumber > 0 ? "Run " + dataItem.runNumber : "");
		//see if this has an assigned racer
		if (dataItem.racer == null) {
			tvClass.setText("");
			tvBirth.setText("");
		} else {
			// The label joins the age class name and the first character of the gender's name with
			// a slash.
			tvClass.setText(dataItem.getAgeClass().name() + "/" + dataItem.getGender().name().substring(0, 1));
			tvBirth.setText(Integer.toString(dataItem.racer.birthYear));
		}	
		tvStartTime.setText(dataItem.getShortStartTime());
		refreshRaceTimes();
	}
	
	// refresh the displayed race and split times
	public void refreshRaceTimes() {
		// Requires setItem to have run. The main duration is formatted by the data item; the
		// splits are milliseconds over 1000, e.g. a split2 of 25600 is shown as 25.6 seconds.
		dataItem.showRaceTime(tvDuration, extendTimes);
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
	
	public void expand() {
		if (!isExpanded) {
			// While the panel is open, tapping the duration toggles precision.
			tvDuration.setOnClickListener(extensionClick);
			ExpandCollapseAnimation expandAni = new ExpandCollapseAnimation(secondaryLayout, SPEED, 0);
			expandAni.setHeight(viewHeight);
			secondaryLayout.startAnimation(expandAni);
			isExpanded = true;
		}
	}
	
	public void collapse() {
		if (isExpanded) {
			// After closing, tapping the duration reopens the panel through onItemClick, the same
			// path as a row tap.
			tvDuration.setOnClickListener(expansionClick);
			ExpandCollapseAnimation collapseAni = new ExpandCollapseAnimation(secondaryLayout, SPEED, 1);
			// Stores the height reported by the collapse animation, so the next expand opens to
			// it.
			viewHeight = collapseAni.getHeight();
			secondaryLayout.startAnimation(collapseAni);
			isExpanded = false;
			// The row returns to the short format whenever it closes.
			extendTimes = false;
			refreshRaceTimes();
		}
	}
	
	/**
	 * Hides the panel instantly. While the height is still zero, it posts a retry that reads the
	 * current height and calls itself again, until a nonzero value is seen.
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
			// As on a new row, a duration tap goes to the list's row click; precision returns to
			// short as in collapse().
			tvDuration.setOnClickListener(null);
			// Setting a listener, even null, marks a view clickable, so the flag is cleared after
			// it.
			tvDuration.setClickable(false);
			extendTimes = false;
			refreshRaceTimes();
		}
	}
	
	/**
	 * Opens the panel without animation and makes the duration toggle precision; the format and
	 * the text are left unchanged.
	 */
	public void forceExpand() {
		secondaryLayout.setVisibility(VISIBLE);
		isExpanded = true;
		tvDuration.setOnClickListener(extensionClick);
	}

	@Override
	public void onItemClick() {
		if (isExpanded) {
			collapse();
		} else {
			expand();
		}
	}
	
	/**
	 * Used by the split area and, while expanded, by the duration; it does nothing when collapsed.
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
	
	/**
	 * Installed on the duration after an animated collapse, so tapping it opens the row again.
	 */
	OnClickListener expansionClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onItemClick();
		}
	};
}
