/*
 * Binds the name, badge, fare and version views of a FragmentDriverInfo layout to its fields and
 * clears them on unbind. Each lookup goes through findRequiredView, which fails with the quoted
 * field name when the id is missing, then castView converts the view to the field's type; unbind
 * sets all four to null so no views outlive the layout.
 */
package com.jallalin.yaxi.driver.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallalin.yaxi.driver.R;

public class FragmentDriverInfo$$ViewBinder<T extends com.jallalin.yaxi.driver.fragments.FragmentDriverInfo> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.driver_info_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.driver_info_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.driver_info_badge, "field 'mBadge'");
    target.mBadge = finder.castView(view, R.id.driver_info_badge, "field 'mBadge'");
    view = finder.findRequiredView(source, R.id.driver_info_fare, "field 'mFare'");
    target.mFare = finder.castView(view, R.id.driver_info_fare, "field 'mFare'");
    view = finder.findRequiredView(source, R.id.driver_info_version, "field 'mVersion'");
    target.mVersion = finder.castView(view, R.id.driver_info_version, "field 'mVersion'");
  }

  @Override public void unbind(T target) {
    target.mName = null;
    target.mBadge = null;
    target.mFare = null;
    target.mVersion = null;
  }
}
