/*
 * Binds RacerDetailsActivity's annotated fields to views in its inflated layout and attaches click
 * handlers that forward to its methods. inject looks up each required view by id and casts it to
 * the field's type. For clickable ids it installs a debouncing listener that calls save, cancel,
 * editBibNumber, editAge or addRacers on the target. reset nulls the bound fields again. inject
 * has to run after the layout is set, because every lookup is required.
 */
package com.zalrivia.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalrivia.R;

public class RacerDetailsActivity$$ViewInjector {
  /**
   * findRequiredView throws if the id is absent from source; the string only names the field or
   * method in that error.
   */
  public static void inject(ButterKnife.Finder finder, final com.zalrivia.activity.RacerDetailsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etName, "field 'etName'");
    target.etName = (EditText) view;
    view = finder.findRequiredView(source, R.id.tvClass, "field 'tvClass'");
    target.tvClass = (TextView) view;
    view = finder.findRequiredView(source, R.id.tvBibNumber, "field 'tvBibNumber' and method 'editBibNumber'");
    target.tvBibNumber = (TextView) view;
    // tvBibNumber is both a bound field and a click target, so the same view gets its listener
    // here; tvBirthday is handled the same way below.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.editBibNumber(p0);
        }
      });
    target.spGender = (Spinner) finder.findRequiredView(source, R.id.spGender, "field 'spGender'");
    view = finder.findRequiredView(source, R.id.tvBirthday, "field 'tvBirthday' and method 'editAge'");
    target.tvBirthday = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.editAge(p0);
        }
      });
    target.llClass = (LinearLayout) finder.findRequiredView(source, R.id.llClass, "field 'llClass'");
    // tvSave, tvCancel and tvAddFromContacts are only click targets, so no field is assigned and
    // reset leaves them alone.
    view = finder.findRequiredView(source, R.id.tvSave, "method 'save'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.save(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tvCancel, "method 'cancel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.cancel(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tvAddFromContacts, "method 'addRacers'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.addRacers(p0);
        }
      });
  }

  /**
   * Clears only the six view fields; the click listeners stay on their views.
   */
  public static void reset(com.zalrivia.activity.RacerDetailsActivity target) {
    target.etName = null;
    target.tvClass = null;
    target.tvBibNumber = null;
    target.spGender = null;
    target.tvBirthday = null;
    target.llClass = null;
  }
}
