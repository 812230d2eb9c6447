/*
 * Binds the device_detect_result layout: a LinearLayout with a title, the two LinearLayout groups
 * buttons and centerButtons, and the lastStep, nextStep, nextStepCenter, tvFinish and
 * tvFinishCenter text views. All of them are found once by id in the constructor.
 * ActivityDeviceDetectBinding binds it from its resultLayoutNew view.
 */
package com.lorlavio.liveroom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import com.lorlavio.liveroom.R;

public final class DeviceDetectResultBinding {
  private final LinearLayout rootView;
  public final LinearLayout buttons;
  public final LinearLayout centerButtons;
  public final TextView lastStep;
  public final TextView nextStep;
  public final TextView nextStepCenter;
  public final TextView title;
  public final TextView tvFinish;
  public final TextView tvFinishCenter;

  private DeviceDetectResultBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // requireViewById searches the root's whole subtree, so each id is found however deep it sits.
    buttons = ViewCompat.requireViewById(rootView, R.id.buttons);
    centerButtons = ViewCompat.requireViewById(rootView, R.id.centerButtons);
    lastStep = ViewCompat.requireViewById(rootView, R.id.lastStep);
    nextStep = ViewCompat.requireViewById(rootView, R.id.nextStep);
    nextStepCenter = ViewCompat.requireViewById(rootView, R.id.nextStepCenter);
    title = ViewCompat.requireViewById(rootView, R.id.title);
    tvFinish = ViewCompat.requireViewById(rootView, R.id.tvFinish);
    tvFinishCenter = ViewCompat.requireViewById(rootView, R.id.tvFinishCenter);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DeviceDetectResultBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.device_detect_result, null, false));
  }

  public static DeviceDetectResultBinding bind(View rootView) {
    return new DeviceDetectResultBinding((LinearLayout) rootView);
  }
}
