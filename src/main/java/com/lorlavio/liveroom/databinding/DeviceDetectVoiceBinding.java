/*
 * Binds the device_detect_voice layout, a LinearLayout holding the llBird, llDog and llMusic rows
 * and the checkbox and ivCheckbox views named for bird, dog and music. It also holds the two voice
 * guide background images, voiceGuideAnim, the voiceContainer frame, and the lastStep and nextStep
 * text views. The checkbox fields are TextViews and not CheckBoxes, so they carry no checked state
 * of their own. The constructor resolves all fifteen fields by id, and ActivityDeviceDetectBinding
 * binds the whole layout from its voiceLayout view.
 */
package com.lorlavio.liveroom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import com.lorlavio.liveroom.R;

public final class DeviceDetectVoiceBinding {
  private final LinearLayout rootView;
  public final TextView checkboxBird;
  public final TextView checkboxDog;
  public final TextView checkboxMusic;
  public final ImageView ivCheckboxBird;
  public final ImageView ivCheckboxDog;
  public final ImageView ivCheckboxMusic;
  public final ImageView ivVoiceGuideBg;
  public final ImageView ivVoiceGuideCircleBg;
  public final TextView lastStep;
  public final LinearLayout llBird;
  public final LinearLayout llDog;
  public final LinearLayout llMusic;
  public final TextView nextStep;
  public final FrameLayout voiceContainer;
  public final ImageView voiceGuideAnim;

  private DeviceDetectVoiceBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // Each lookup throws IllegalArgumentException when the layout lacks the id, so a binding that
    // is built never holds a null field.
    checkboxBird = ViewCompat.requireViewById(rootView, R.id.checkboxBird);
    checkboxDog = ViewCompat.requireViewById(rootView, R.id.checkboxDog);
    checkboxMusic = ViewCompat.requireViewById(rootView, R.id.checkboxMusic);
    ivCheckboxBird = ViewCompat.requireViewById(rootView, R.id.ivCheckboxBird);
    ivCheckboxDog = ViewCompat.requireViewById(rootView, R.id.ivCheckboxDog);
    ivCheckboxMusic = ViewCompat.requireViewById(rootView, R.id.ivCheckboxMusic);
    ivVoiceGuideBg = ViewCompat.requireViewById(rootView, R.id.ivVoiceGuideBg);
    ivVoiceGuideCircleBg = ViewCompat.requireViewById(rootView, R.id.ivVoiceGuideCircleBg);
    lastStep = ViewCompat.requireViewById(rootView, R.id.lastStep);
    llBird = ViewCompat.requireViewById(rootView, R.id.llBird);
    llDog = ViewCompat.requireViewById(rootView, R.id.llDog);
    llMusic = ViewCompat.requireViewById(rootView, R.id.llMusic);
    nextStep = ViewCompat.requireViewById(rootView, R.id.nextStep);
    voiceContainer = ViewCompat.requireViewById(rootView, R.id.voiceContainer);
    voiceGuideAnim = ViewCompat.requireViewById(rootView, R.id.voiceGuideAnim);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DeviceDetectVoiceBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.device_detect_voice, null, false));
  }

  public static DeviceDetectVoiceBinding bind(View rootView) {
    // The root must be a LinearLayout, or the cast throws.
    return new DeviceDetectVoiceBinding((LinearLayout) rootView);
  }
}
