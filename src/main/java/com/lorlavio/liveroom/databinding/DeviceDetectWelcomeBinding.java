/*
 * Binds the device_detect_welcome layout: a LinearLayout with a title and a start text view, both
 * found by id in the constructor. DeviceDetectThemeManager.applyBrandLayout writes the brand's
 * welcome title into title through the welcomeLayout field.
 */
package com.lorlavio.liveroom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import com.lorlavio.liveroom.R;

public final class DeviceDetectWelcomeBinding {
  private final LinearLayout rootView;
  public final TextView start;
  public final TextView title;

  private DeviceDetectWelcomeBinding(LinearLayout rootView) {
    this.rootView = rootView;
    start = ViewCompat.requireViewById(rootView, R.id.start);
    title = ViewCompat.requireViewById(rootView, R.id.title);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DeviceDetectWelcomeBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.device_detect_welcome, null, false));
  }

  public static DeviceDetectWelcomeBinding bind(View rootView) {
    return new DeviceDetectWelcomeBinding((LinearLayout) rootView);
  }
}
