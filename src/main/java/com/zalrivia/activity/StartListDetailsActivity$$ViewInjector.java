/*
 * Binds the activity's view fields by looking up each required view id in the source and casting
 * it to its widget type, and wires the add-bibs view to the activity's addRacers method. reset
 * nulls the four bound fields so the activity stops holding the views. inject must run after the
 * layout is set, since every lookup is required.
 */
package com.zalrivia.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalrivia.R;

public class StartListDetailsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final StartListDetailsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etStartListName, "field 'etStartListName'");
    target.etStartListName = (EditText) view;
    view = finder.findRequiredView(source, R.id.etTeamName, "field 'etTeamName'");
    target.etTeamName = (EditText) view;
    view = finder.findRequiredView(source, R.id.llRacerList, "field 'llRacerList'");
    target.llRacerList = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.startlistCheckbox, "field 'defaultListCheckBox'");
    target.defaultListCheckBox = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.tvAddBibs, "method 'addRacers'");
    // The debouncing listener filters rapid repeat taps before forwarding one to addRacers with
    // the clicked view.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.addRacers(p0);
        }
      });
  }

  public static void reset(StartListDetailsActivity target) {
    target.etStartListName = null;
    target.etTeamName = null;
    target.llRacerList = null;
    target.defaultListCheckBox = null;
  }
}
