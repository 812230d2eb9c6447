/*
 * Applies a LiveRoomBrand to the device check screen and reads single attributes back from a
 * context's theme. applyTheme sets the brand's theme on the activity, and applyBrandLayout writes
 * the brand's welcome title into the bound views. The two resolve methods look one attribute up in
 * whatever theme the given context carries.
 */
package com.lorlavio.liveroom.activity.detect.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.lorlavio.liveroom.LiveRoomBrand;
import com.lorlavio.liveroom.databinding.ActivityDeviceDetectBinding;

/** The device check's look: the brand's theme, and the drawables and colours its deviceDetect* attributes name. */
public final class DeviceDetectThemeManager {

    private DeviceDetectThemeManager() {
    }

    /** Call before super.onCreate, so that the layout's theme attributes resolve. */
    public static void applyTheme(Activity activity, LiveRoomBrand brand) {
        activity.setTheme(brand.theme);
    }

    public static void applyBrandLayout(ActivityDeviceDetectBinding binding, Activity activity, LiveRoomBrand brand) {
        binding.welcomeLayout.title.setText(brand.welcomeTitle);
    }

    @DrawableRes
    public static int resolveDrawable(Context context, @AttrRes int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Index 0 is the only attribute requested; an attribute the theme leaves unset yields 0,
        // meaning no resource.
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    @ColorInt
    public static int resolveColor(Context context, @AttrRes int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An unset attribute yields 0, which as an ARGB colour is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
