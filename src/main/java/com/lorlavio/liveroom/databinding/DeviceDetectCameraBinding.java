/*
 * Binds the device_detect_camera layout: a ConstraintLayout root holding the cameraContainer
 * frame, the cameraPreview TextureView, a CheckBox with its icon, and the lastStep and pass text
 * views. The constructor looks each one up by id once. ActivityDeviceDetectBinding calls bind with
 * its cameraLayout view, so these fields point into the activity's hierarchy.
 */
package com.lorlavio.liveroom.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import com.lorlavio.liveroom.R;

public final class DeviceDetectCameraBinding {
  private final ConstraintLayout rootView;
  public final FrameLayout cameraContainer;
  public final TextureView cameraPreview;
  public final CheckBox checkbox;
  public final ImageView checkboxIcon;
  public final TextView lastStep;
  public final TextView pass;

  private DeviceDetectCameraBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
    cameraContainer = ViewCompat.requireViewById(rootView, R.id.cameraContainer);
    cameraPreview = ViewCompat.requireViewById(rootView, R.id.cameraPreview);
    checkbox = ViewCompat.requireViewById(rootView, R.id.checkbox);
    checkboxIcon = ViewCompat.requireViewById(rootView, R.id.checkboxIcon);
    lastStep = ViewCompat.requireViewById(rootView, R.id.lastStep);
    pass = ViewCompat.requireViewById(rootView, R.id.pass);
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static DeviceDetectCameraBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.device_detect_camera, null, false));
  }

  public static DeviceDetectCameraBinding bind(View rootView) {
    // The root must be a ConstraintLayout; any other view fails the cast.
    return new DeviceDetectCameraBinding((ConstraintLayout) rootView);
  }
}
