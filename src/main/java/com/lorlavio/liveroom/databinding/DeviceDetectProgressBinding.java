/*
 * Binds the device_detect_progress layout, a LinearLayout holding five text views named for the
 * camera, microphone, network, player and result steps. The constructor finds each one by id.
 * ActivityDeviceDetectBinding binds it from its progressLayout view, and getRoot returns the
 * LinearLayout itself.
 */
package com.lorlavio.liveroom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import com.lorlavio.liveroom.R;

public final class DeviceDetectProgressBinding {
  private final LinearLayout rootView;
  public final TextView cameraIcon;
  public final TextView microphoneIcon;
  public final TextView networkIcon;
  public final TextView playerIcon;
  public final TextView resultIcon;

  private DeviceDetectProgressBinding(LinearLayout rootView) {
    this.rootView = rootView;
    cameraIcon = ViewCompat.requireViewById(rootView, R.id.cameraIcon);
    microphoneIcon = ViewCompat.requireViewById(rootView, R.id.microphoneIcon);
    networkIcon = ViewCompat.requireViewById(rootView, R.id.networkIcon);
    playerIcon = ViewCompat.requireViewById(rootView, R.id.playerIcon);
    resultIcon = ViewCompat.requireViewById(rootView, R.id.resultIcon);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DeviceDetectProgressBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.device_detect_progress, null, false));
  }

  public static DeviceDetectProgressBinding bind(View rootView) {
    // A root that is not a LinearLayout fails with ClassCastException before any id is looked up.
    return new DeviceDetectProgressBinding((LinearLayout) rootView);
  }
}
