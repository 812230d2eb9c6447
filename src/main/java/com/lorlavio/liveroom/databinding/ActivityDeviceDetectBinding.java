/*
 * Holds typed references to the views of the activity_device_detect layout, each found once by id
 * when the binding is built. inflate creates the layout with no parent and hands its root to bind,
 * which casts it to FrameLayout and passes it to the constructor. Each step layout (welcome,
 * camera, microphone, network, voice, progress, result) is bound again by its own binding class,
 * so its inner views are reachable as nested fields.
 */
package com.lorlavio.liveroom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.view.ViewCompat;
import com.lorlavio.liveroom.R;

public final class ActivityDeviceDetectBinding {
  private final FrameLayout rootView;
  public final TextView close;
  public final DeviceDetectCameraBinding cameraLayout;
  public final ViewFlipper flipper;
  public final TextView ivDeviceBack;
  public final LinearLayout mainLayout;
  public final DeviceDetectMicrophoneBinding microphoneLayout;
  public final DeviceDetectNetworkBinding networkLayout;
  public final DeviceDetectProgressBinding progressLayout;
  public final DeviceDetectResultBinding resultLayoutNew;
  public final DeviceDetectVoiceBinding voiceLayout;
  public final DeviceDetectWelcomeBinding welcomeLayout;

  private ActivityDeviceDetectBinding(FrameLayout rootView) {
    this.rootView = rootView;
    // requireViewById throws IllegalArgumentException when the id is absent, so a layout missing
    // any of these ids fails here rather than later with a null.
    close = ViewCompat.requireViewById(rootView, R.id.close);
    cameraLayout = DeviceDetectCameraBinding.bind(ViewCompat.requireViewById(rootView, R.id.cameraLayout));
    flipper = ViewCompat.requireViewById(rootView, R.id.flipper);
    ivDeviceBack = ViewCompat.requireViewById(rootView, R.id.ivDeviceBack);
    mainLayout = ViewCompat.requireViewById(rootView, R.id.mainLayout);
    microphoneLayout = DeviceDetectMicrophoneBinding.bind(ViewCompat.requireViewById(rootView, R.id.microphoneLayout));
    networkLayout = DeviceDetectNetworkBinding.bind(ViewCompat.requireViewById(rootView, R.id.networkLayout));
    progressLayout = DeviceDetectProgressBinding.bind(ViewCompat.requireViewById(rootView, R.id.progressLayout));
    resultLayoutNew = DeviceDetectResultBinding.bind(ViewCompat.requireViewById(rootView, R.id.resultLayoutNew));
    voiceLayout = DeviceDetectVoiceBinding.bind(ViewCompat.requireViewById(rootView, R.id.voiceLayout));
    welcomeLayout = DeviceDetectWelcomeBinding.bind(ViewCompat.requireViewById(rootView, R.id.welcomeLayout));
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityDeviceDetectBinding inflate(LayoutInflater inflater) {
    // With a null parent and false, the root is neither attached nor given layout params, so the
    // caller has to attach getRoot itself.
    return bind(inflater.inflate(R.layout.activity_device_detect, null, false));
  }

  public static ActivityDeviceDetectBinding bind(View rootView) {
    // A root that is not a FrameLayout fails this cast with ClassCastException.
    return new ActivityDeviceDetectBinding((FrameLayout) rootView);
  }
}
