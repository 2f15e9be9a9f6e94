/*
 * Binds the four status views of the fragment's layout into its fields. `bind` looks up each view
 * by id in `source`, failing with the field's name if it is absent, then casts it to the field's
 * type. `unbind` clears the same four fields.
 */
package com.jallalin.yaxi.driver.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallalin.yaxi.driver.R;

public class AppStatusFragment$$ViewBinder<T extends AppStatusFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The `findRequiredView`/`castView` pairs run in field order. The first id missing from `source`
   * stops binding, so later fields stay unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.status_driver, "field 'mStatusDriver'");
    target.mStatusDriver = finder.castView(view, R.id.status_driver, "field 'mStatusDriver'");
    view = finder.findRequiredView(source, R.id.status_network, "field 'mStatusNetwork'");
    target.mStatusNetwork = finder.castView(view, R.id.status_network, "field 'mStatusNetwork'");
    view = finder.findRequiredView(source, R.id.status_error, "field 'mStatusError'");
    target.mStatusError = finder.castView(view, R.id.status_error, "field 'mStatusError'");
    view = finder.findRequiredView(source, R.id.status_sandbox, "field 'mStatusSandbox'");
    target.mStatusSandbox = finder.castView(view, R.id.status_sandbox, "field 'mStatusSandbox'");
  }

  /**
   * Nulls the fields so the fragment holds no views once its layout is gone.
   */
  @Override public void unbind(T target) {
    target.mStatusDriver = null;
    target.mStatusNetwork = null;
    target.mStatusError = null;
    target.mStatusSandbox = null;
  }
}
