/*
 * Lists every stored Session, newest start time first. The row whose id matches the current
 * session id in Prefs is highlighted. The list reloads on every resume and on each
 * SessionUpdatedEvent. Bus registration runs from onCreateView to onDestroyView, so updates are
 * still applied while the fragment is paused, as long as its view exists.
 */
package com.zalrivia.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.bus.Bus;
import com.zalrivia.database.Session;
import com.zalrivia.preferences.Prefs;
import com.zalrivia.service.SessionService;

import java.util.List;

public class SessionFragment extends Fragment {

    ListView sessionList;
    TextView tvCreate;
    TextView tvNoSessions;
    SessionAdapter adapter;

    public void onEventMainThread(SessionService.SessionUpdatedEvent event) {
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_start_list, container, false);

        sessionList = (ListView) v.findViewById(R.id.sessionList);
        tvCreate = (TextView) v.findViewById(R.id.tvCreate);
        tvNoSessions = (TextView) v.findViewById(R.id.tvNoSessions);

        adapter = new SessionAdapter(getActivity());
        sessionList.setAdapter(adapter);
        sessionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Registered here and unregistered in onDestroyView, so registration follows the view's
        // lifetime, not resume and pause.
        Bus.register(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Loads all rows with no filter, grouping or limit, ordered by the START_TIME column,
        // latest first.
        List<Session> sessions = Session.find(Session.class, null, null, null, "START_TIME DESC", null);
        adapter.updateList(sessions);
        // The empty-state label is based on the adapter's count, which is zero when the query
        // gives null as well as when it gives an empty list.
        tvNoSessions.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private class SessionAdapter extends BaseAdapter {

        List<Session> sessions;
        LayoutInflater inflater;
        /**
         * Read from Prefs on every updateList, so the highlight follows whatever session is
         * current at the last refresh.
         */
        long currentSession;

        public SessionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return sessions != null ? sessions.size() : 0;
        }

        @Override
        public Session getItem(int position) {
            return sessions != null && position < sessions.size() ? sessions.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.view_session_header, parent, false);

            Session session = getItem(position);
            TextView tv = (TextView) convertView.findViewById(R.id.tvText);
            // Each row shows only the session's id.
            tv.setText(String.valueOf(session.getId()));

            // highlight the current session
            if (session.getId() == currentSession) {
                tv.setBackgroundColor(getResources().getColor(R.color.MainBlue));
                tv.setTextColor(Color.WHITE);
            } else {
                // Recycled rows may still carry the highlight, so non-current rows have their
                // colours reset explicitly.
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.DKGRAY);
            }

            return convertView;
        }

        public void updateList(List<Session> sessions) {
            currentSession = Prefs.getCurrentSessionId();

            this.sessions = sessions;
            notifyDataSetChanged();
        }
    }
}
