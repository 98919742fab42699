/*
 * Feeds a sticky-header list with racer data fetched already sorted by the current sort type,
 * grouping rows under headers keyed by session number. refresh reloads from the database and
 * notifies the list; setSortType clears expansion state before reloading. Expansion is tracked by
 * row position and applied in getView by forcing each recycled row open or closed. Class sort uses
 * ClassSortView rows and every other sort uses RacerDataView, as two view types.
 */
package com.zalrivia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalrivia.adapters.views.ClassSortView;
import com.zalrivia.adapters.views.RacerDataView;
import com.zalrivia.database.RacerData;
import com.zalrivia.widget.SessionHeaderView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RacerHistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    public static final String TAG = "RacerHistoryAdapter";

    /**
     * Starts empty so counts and lookups work before the first refresh.
     */
    List<RacerData> racerData = new ArrayList<>(0);
    RacerData.SortType sortType = RacerData.SortType.START_ORDER;

    LayoutInflater inflater;
    /**
     * Positions of expanded rows; they refer to the current order, so they are cleared whenever
     * the sort changes.
     */
    ArrayList<Integer> expandedItems;
    /**
     * Header ids toggled by toggleHeader.
     */
    ArrayList<Long> expandedHeaders;

    public RacerHistoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        expandedItems = new ArrayList<>();
        expandedHeaders = new ArrayList<>();
    }

    public void refresh() {
        racerData = RacerData.getSortedRacers(sortType);
        notifyDataSetChanged();
    }

    public void setSortType(RacerData.SortType type) {
        // Expanded positions would point at different racers after re-sorting, hence cleared
        // first.
        expandedItems.clear();
        expandedHeaders.clear();
        sortType = type;
        refresh();
    }

    public RacerData.SortType getSortType() {
        return sortType;
    }

    @Override
    public int getCount() {
        // Each listed sort type counts the loaded rows; any other type shows an empty list.
        switch(sortType) {
            case START_ORDER:
            case CLASS:
            case BIB_NUMBER:
            case OVERALL:
            case RUNS:
                return racerData != null ? racerData.size() : 0;
            default:
                return 0;
        }

    }

    @Override
    public Object getItem(int position) {
        switch(sortType) {
            case START_ORDER:
            case CLASS:
            case BIB_NUMBER:
            case OVERALL:
            case RUNS:
                // Positions at or past the end give null instead of throwing.
                return racerData != null && racerData.size() > position ? racerData.get(position) : null;
            default:
                return null;
        }

    }

    /**
     * Ignores the sort type, unlike getItem; returns null at or past the end.
     */
    public RacerData getRacerDataItem(int position) {
        return racerData != null && position < racerData.size() ? racerData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a racer across refreshes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 for class sort and 0 otherwise; it must stay below getViewTypeCount so recycled
        // views go back only to rows of the same kind, which keeps the casts in getView valid.
        switch(sortType) {
            case CLASS:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;   // default + class sort
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch(sortType) {

            case CLASS: {
                ClassSortView csView = (ClassSortView)convertView;
                if (csView == null)
                    csView = new ClassSortView(parent.getContext());

                csView.setItem(getRacerDataItem(position));
                // A recycled view may carry another row's expansion, so the state is forced both
                // ways every time.
                if (expandedItems.contains(position)) {
                    csView.forceExpand();
                } else {
                    csView.forceCollapse();
                }

                return csView;
            }
            default: {
                RacerDataView racerDataView = (RacerDataView) convertView;
                if (racerDataView == null)
                    racerDataView = new RacerDataView(parent.getContext());

                racerDataView.setItem(getRacerDataItem(position));
                if (expandedItems.contains(position)) {
                    racerDataView.forceExpand();
                } else {
                    racerDataView.forceCollapse();
                }

                return racerDataView;
            }
        }
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        long headerId = getHeaderId(position);

        SessionHeaderView header = (SessionHeaderView) view;
        if (header == null)
            header = new SessionHeaderView(viewGroup.getContext());

        // The header shows the row's timer address and its session number; getRacerDataItem gives
        // null past the end, so the position must be in range.
        header.setSession(getRacerDataItem(position).timerAddress, (int)headerId, sortType);

        return header;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same session number share one header.
        return racerData.get(position).sessionNumber;
    }

    public void collapseItem(int position) {
        // Boxing to Integer makes remove drop that value rather than the element at that index;
        // none of these methods notify the list, so the caller must redraw.
        Integer key = new Integer(position);

        if (expandedItems.contains(key))
            expandedItems.remove(key);
    }

    public void expandItem(int position) {
        Integer key = new Integer(position);

        if (!expandedItems.contains(key)) {
            expandedItems.add(key);
        }
    }

    public void toggleItem(int position) {
        // Boxed for the same reason as in collapseItem.
        Integer key = new Integer(position);

        if (expandedItems.contains(key))
            expandedItems.remove(key);
        else
            expandedItems.add(key);
    }

    public void collapseAll() {
        if(!expandedItems.isEmpty())
            expandedItems.clear();
    }

    public void toggleHeader(int position) {
        // Boxed as Long so remove matches by value.
        Long headerId = new Long(getHeaderId(position));

        if (expandedHeaders.contains(headerId))
            expandedHeaders.remove(headerId);
        else
            expandedHeaders.add(headerId);

        // Invalidating forces the list to redraw headers and rows.
        notifyDataSetInvalidated();
    }
}
