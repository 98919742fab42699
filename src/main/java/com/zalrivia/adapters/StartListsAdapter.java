/*
 * Lists every saved start list ordered by team name then list name, with the current default list
 * moved to the top and marked with an icon. refresh reloads and reorders, then notifies; getView
 * reuses rows through a holder that caches the three child views.
 */
package com.zalrivia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.common.database.StartList;
import com.zalrivia.common.preferences.Prefs;
import com.zalrivia.common.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class StartListsAdapter extends BaseAdapter {

    /**
     * Empty until refresh is called.
     */
    List<StartList> list = new ArrayList<>(0);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public StartList getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the database id, so row ids follow the records rather than their positions.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        StartList item = getItem(position);

        StartListViewHolder h;
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_start_list, parent, false);

            h = new StartListViewHolder();
            h.tvTeamName = v.findViewById(R.id.tvTeamName);
            h.tvStartListName = v.findViewById(R.id.tvStartListName);
            h.imageView = v.findViewById(R.id.imageView);

            // The holder is stored on the row so recycled rows skip the view lookups.
            v.setTag(h);
        } else {
            h = (StartListViewHolder) v.getTag();
        }

        // An empty team name shows a placeholder; the list name is wrapped in parentheses only
        // when present.
        h.tvTeamName.setText(StringHelper.exists(item.teamName ) ? item.teamName  : "No name");

        if (StringHelper.exists(item.startListName)) {
            h.tvStartListName.setText("(" + item.startListName + ")");
        } else {
            h.tvStartListName.setText("");
        }

        // Resource 0 clears the image, so only the default list's row shows the icon.
        h.imageView.setImageResource(item.getId() == Prefs.getStartlistDefaultId() ? R.drawable.ic_action_grade : 0);

        return v;
    }

    public void refresh() {
        // Sorted in the query by TEAM_NAME, then START_LIST_NAME.
        list = StartList.find(StartList.class, null, null, null, "TEAM_NAME,START_LIST_NAME", null);

        // Skipped when no default is set, a negative id, or when there is at most one list, where
        // moving changes nothing.
        if (Prefs.getStartlistDefaultId() >= 0 && list.size() > 1) {
            StartList defaultStartList = null;
            for(StartList s : list) {
                if (s.getId() == Prefs.getStartlistDefaultId()) {
                    defaultStartList = s;
                    break;
                }
            }

            // If the stored default id matches no list, the sorted order stays; otherwise that
            // list moves to index 0, e.g. the third of four becomes the first and the rest keep
            // their order.
            if (defaultStartList != null) {
                list.remove(defaultStartList);
                list.add(0, defaultStartList);
            }
        }

        notifyDataSetChanged();
    }

    public static class StartListViewHolder {
        TextView tvTeamName;
        TextView tvStartListName;
        ImageView imageView;
    }
}
