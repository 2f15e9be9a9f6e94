/*
 * Connects the trip screen's layout views to the activity's fields and later releases them. bind
 * looks up each of twelve view ids in the source through the finder and, where the field has a
 * narrower type, casts the found view before storing it on the target. unbind sets the same twelve
 * fields back to null. bind must run before the activity reads any of these fields, and unbind
 * leaves them all null.
 */
package com.jallalin.yaxi.driver.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallalin.yaxi.driver.R;

public class OnGoingTripActivity$$ViewBinder<T extends com.jallalin.yaxi.driver.ui.OnGoingTripActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup passes the view id along with a description of the target field, which the finder
   * uses to name the field when a required view is missing; castView then converts the view to the
   * field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.buttons_top_route_pickup, "field 'mButtonTopShowRoute'");
    target.mButtonTopShowRoute = finder.castView(view, R.id.buttons_top_route_pickup, "field 'mButtonTopShowRoute'");
    view = finder.findRequiredView(source, R.id.pickup_address, "field 'mTripDataPickupAddress'");
    target.mTripDataPickupAddress = finder.castView(view, R.id.pickup_address, "field 'mTripDataPickupAddress'");
    view = finder.findRequiredView(source, R.id.destination_container, "field 'mTripDataDestinationContainer'");
    // mTripDataDestinationContainer, mTripDataDestinationTarget and mRingBellContainer are
    // declared as plain View, so the found view is stored without castView.
    target.mTripDataDestinationContainer = view;
    view = finder.findRequiredView(source, R.id.destination_container_target, "field 'mTripDataDestinationTarget'");
    target.mTripDataDestinationTarget = view;
    view = finder.findRequiredView(source, R.id.comments_container, "field 'mCommentsContainer'");
    target.mCommentsContainer = finder.castView(view, R.id.comments_container, "field 'mCommentsContainer'");
    view = finder.findRequiredView(source, R.id.comments_text, "field 'mCommentsText'");
    target.mCommentsText = finder.castView(view, R.id.comments_text, "field 'mCommentsText'");
    view = finder.findRequiredView(source, R.id.buttons_ringbell_container, "field 'mRingBellContainer'");
    target.mRingBellContainer = view;
    view = finder.findRequiredView(source, R.id.buttons_ringbell_noshow_report, "field 'mRingBellNoShowReport'");
    target.mRingBellNoShowReport = finder.castView(view, R.id.buttons_ringbell_noshow_report, "field 'mRingBellNoShowReport'");
    view = finder.findRequiredView(source, R.id.buttons_ringbell_noshow_counter, "field 'mRingBellNoShowCountdown'");
    target.mRingBellNoShowCountdown = finder.castView(view, R.id.buttons_ringbell_noshow_counter, "field 'mRingBellNoShowCountdown'");
    view = finder.findRequiredView(source, R.id.buttons_ringbell_ring, "field 'mRingBellButton'");
    target.mRingBellButton = finder.castView(view, R.id.buttons_ringbell_ring, "field 'mRingBellButton'");
    view = finder.findRequiredView(source, R.id.buttons_bottom_change_state, "field 'mButtonBottomChangeState'");
    target.mButtonBottomChangeState = finder.castView(view, R.id.buttons_bottom_change_state, "field 'mButtonBottomChangeState'");
    view = finder.findRequiredView(source, R.id.buttons_bottom_call_passenger, "field 'mButtonBottomCallPassenger'");
    target.mButtonBottomCallPassenger = finder.castView(view, R.id.buttons_bottom_call_passenger, "field 'mButtonBottomCallPassenger'");
  }

  /**
   * Clears exactly the fields that bind sets, so the activity stops referencing the views; a field
   * added to bind needs a matching null assignment here.
   */
  @Override public void unbind(T target) {
    target.mButtonTopShowRoute = null;
    target.mTripDataPickupAddress = null;
    target.mTripDataDestinationContainer = null;
    target.mTripDataDestinationTarget = null;
    target.mCommentsContainer = null;
    target.mCommentsText = null;
    target.mRingBellContainer = null;
    target.mRingBellNoShowReport = null;
    target.mRingBellNoShowCountdown = null;
    target.mRingBellButton = null;
    target.mButtonBottomChangeState = null;
    target.mButtonBottomCallPassenger = null;
  }
}
