/*
 * Lets the user pick several racers from all stored racers and returns their ids. Ids passed in
 * EXTRA_HIDE_IDS are left out of the list. The list is reloaded on every resume, while selections
 * persist in selectedIds across reloads. Taps toggle a racer, and each change rebuilds the rows,
 * the subtitle count and the menu, whose confirm item appears only when something is selected.
 * Confirm, or up with a selection, returns the ids as a long[] under EXTRA_SELECTED_IDS with
 * RESULT_OK; back returns RESULT_CANCELED. A racer created through the add action is selected on
 * return.
 */
package com.zalrivia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.database.Racer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class SelectRacerActivity extends ActionBarActivity {
	public static final String EXTRA_HIDE_IDS = "hide_ids";
	public static final String EXTRA_SELECTED_IDS = "selected_ids";
	private static final int REQUEST_CODE_ADD_RACER = 111;
	private RacerSelectAdapter adapter;
	private List<Racer> racers;
	private long[] hideIds;
	/**
	 * Ids are kept in the order they were selected, and that order becomes the order of the
	 * returned array.
	 */
	private List<Long> selectedIds = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("RACERS");
		setContentView(R.layout.activity_racer_select);
		ListView racerList = (ListView)findViewById(R.id.racerList);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_HIDE_IDS)) {
			// Without this extra hideIds stays null and no racer is hidden.
			hideIds = getIntent().getLongArrayExtra(EXTRA_HIDE_IDS);
		}

		adapter = new RacerSelectAdapter(this);
		racerList.setAdapter(adapter);
		racerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions match racers because the adapter reads from the same list.
				long racerId = racers.get(position).getId();
				if(selectedIds.contains(racerId)) {
					deselect(racerId);
				} else {
					select(racerId);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloaded on each resume so a racer added in RacerDetailsActivity appears;
		// onActivityResult runs before this, so its selection is already in place.
		racers = Racer.listAll(Racer.class);

		if(hideIds != null) {
			Iterator<Racer> i = racers.iterator();
			while(i.hasNext()) {
				if(ArrayUtils.contains(hideIds, i.next().getId())) i.remove();
			}
		}

		adapter.notifyDataSetChanged();
		updateState();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void select(long id) {
		selectedIds.add(id);
		adapter.notifyDataSetChanged();
		updateState();
	}

	private void deselect(long id) {
		// id is a long, which cannot narrow to int, so this calls remove(Object) and removes the
		// value rather than an index.
		selectedIds.remove(id);
		adapter.notifyDataSetChanged();
		updateState();
	}

	private void updateState() {
		int count = selectedIds.size();
		switch(count) {
			case 0:
				getSupportActionBar().setSubtitle("No Racers Selected");
				break;
			case 1:
				getSupportActionBar().setSubtitle("1 Racer selected");
				break;
			default:
				getSupportActionBar().setSubtitle(count + " Racers Selected");
				break;
		}

		// Makes onPrepareOptionsMenu run again, so the confirm item follows the new count.
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_racer_select, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_confirm).setVisible(selectedIds.size() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
			case android.R.id.home:
				// With nothing selected, up just cancels, as back does.
				if(selectedIds.size() < 1) {
					setResult(RESULT_CANCELED);
					finish();
					result = true;
					break;
				}
				// with racers selected, going home confirms the selection
			case R.id.action_confirm:
				Intent i = new Intent();
				// The boxed Long values are converted to a primitive long[] for the extra.
				long[] ids = ArrayUtils.toPrimitive(selectedIds.toArray(new Long[selectedIds.size()]));
				i.putExtra(EXTRA_SELECTED_IDS, ids);
				setResult(RESULT_OK, i);
				finish();
				result = true;
				break;
			case R.id.action_add_racer:
				startActivityForResult(new Intent(this, RacerDetailsActivity.class), REQUEST_CODE_ADD_RACER);
				result = true;
				break;
			default:
				result =  super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_ADD_RACER && resultCode == RESULT_OK && data != null) {
			// -1 is used if the extra is missing.
			select(data.getLongExtra(RacerDetailsActivity.KEY_RACER_ID, -1));
		}
	}

	/**
	 * Rows use one of two layouts, depending on whether the racer is selected.
	 */
	private class RacerSelectAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_NORMAL = 0;
		private static final int VIEW_TYPE_SELECTED = 1;
		LayoutInflater inflater;

		public RacerSelectAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return racers != null ? racers.size() : 0;
		}

		@Override
		public Racer getItem(int position) {
			return racers != null && position < racers.size() ? racers.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are inflated only when there is no recycled one; with two view types the list
			// hands back a view of the same type, so its layout already matches.
			if(convertView == null) {
				if(getItemViewType(position) == VIEW_TYPE_SELECTED) {
					convertView = inflater.inflate(R.layout.view_racer_item_selected, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.view_racer_item_deselected, parent, false);
				}
				ViewHolder v = new ViewHolder();
				v.tvRacerClass = (TextView)convertView.findViewById(R.id.tvRacerClass);
				v.tvName = (TextView)convertView.findViewById(R.id.tvRacerName);

				convertView.setTag(v);
			}
			Racer racer = getItem(position);
			ViewHolder v = (ViewHolder)convertView.getTag();
			v.tvName.setText(racer.name);
			v.tvRacerClass.setText(racer.getAgeClass().name());

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return selectedIds.contains(getItem(position).getId()) ? VIEW_TYPE_SELECTED : VIEW_TYPE_NORMAL;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two types returned by getItemViewType, so recycling keeps the
			// selected and normal layouts apart.
			return 2;
		}

		private class ViewHolder {
			TextView tvName;
			TextView tvRacerClass;
		}
	}
}
