/*
 * Binds the device_detect_microphone layout, a LinearLayout whose microphoneProgress bar and
 * lastStep, pass, replay and continueUnPass text views are found by id in the constructor.
 * ActivityDeviceDetectBinding binds it from its microphoneLayout view, while inflate builds a
 * detached copy instead.
 */
package com.lorlavio.liveroom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import com.lorlavio.liveroom.R;

public final class DeviceDetectMicrophoneBinding {
  private final LinearLayout rootView;
  public final TextView continueUnPass;
  public final TextView lastStep;
  public final ProgressBar microphoneProgress;
  public final TextView pass;
  public final TextView replay;

  private DeviceDetectMicrophoneBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // A missing id throws IllegalArgumentException from requireViewById at bind time.
    continueUnPass = ViewCompat.requireViewById(rootView, R.id.continueUnPass);
    lastStep = ViewCompat.requireViewById(rootView, R.id.lastStep);
    microphoneProgress = ViewCompat.requireViewById(rootView, R.id.microphoneProgress);
    pass = ViewCompat.requireViewById(rootView, R.id.pass);
    replay = ViewCompat.requireViewById(rootView, R.id.replay);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DeviceDetectMicrophoneBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.device_detect_microphone, null, false));
  }

  public static DeviceDetectMicrophoneBinding bind(View rootView) {
    // Any root that is not a LinearLayout fails this cast with ClassCastException.
    return new DeviceDetectMicrophoneBinding((LinearLayout) rootView);
  }
}
