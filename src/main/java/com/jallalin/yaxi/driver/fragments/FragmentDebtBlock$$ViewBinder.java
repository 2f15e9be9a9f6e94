/*
 * Wires the three views of a FragmentDebtBlock layout into its fields and clears them again. bind
 * looks up each id in the source through ButterKnife's Finder, which fails with the quoted field
 * name if the view is absent, then casts it to the field's type; unbind nulls all three so the
 * fragment keeps no views past its layout.
 */
package com.jallalin.yaxi.driver.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallalin.yaxi.driver.R;

public class FragmentDebtBlock$$ViewBinder<T extends com.jallalin.yaxi.driver.fragments.FragmentDebtBlock> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.debt_block_amount, "field 'mAmount'");
    target.mAmount = finder.castView(view, R.id.debt_block_amount, "field 'mAmount'");
    view = finder.findRequiredView(source, R.id.debt_block_email, "field 'mEmail'");
    target.mEmail = finder.castView(view, R.id.debt_block_email, "field 'mEmail'");
    view = finder.findRequiredView(source, R.id.debt_block_send, "field 'mButton'");
    target.mButton = finder.castView(view, R.id.debt_block_send, "field 'mButton'");
  }

  @Override public void unbind(T target) {
    target.mAmount = null;
    target.mEmail = null;
    target.mButton = null;
  }
}
