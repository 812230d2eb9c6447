/*
 * Binds the device_detect_network layout: a LinearLayout with the networkProgress bar, a
 * progressText label and the pass, replay and continueUnPass text views, each resolved once by id.
 * ActivityDeviceDetectBinding binds it from the networkLayout view it finds in the activity
 * layout.
 */
package com.lorlavio.liveroom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import com.lorlavio.liveroom.R;

public final class DeviceDetectNetworkBinding {
  private final LinearLayout rootView;
  public final TextView continueUnPass;
  public final ProgressBar networkProgress;
  public final TextView pass;
  public final TextView progressText;
  public final TextView replay;

  private DeviceDetectNetworkBinding(LinearLayout rootView) {
    this.rootView = rootView;
    continueUnPass = ViewCompat.requireViewById(rootView, R.id.continueUnPass);
    networkProgress = ViewCompat.requireViewById(rootView, R.id.networkProgress);
    pass = ViewCompat.requireViewById(rootView, R.id.pass);
    progressText = ViewCompat.requireViewById(rootView, R.id.progressText);
    replay = ViewCompat.requireViewById(rootView, R.id.replay);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DeviceDetectNetworkBinding inflate(LayoutInflater inflater) {
    // The copy made here has no parent and has to be attached by the caller before it can show.
    return bind(inflater.inflate(R.layout.device_detect_network, null, false));
  }

  public static DeviceDetectNetworkBinding bind(View rootView) {
    return new DeviceDetectNetworkBinding((LinearLayout) rootView);
  }
}
