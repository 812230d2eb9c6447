/*
 * Shows the device check's progress as one icon per step, in the presenter's step order, marked by
 * that step's result. It also switches the result page by the overall outcome. Icons and colors
 * come from theme attributes resolved through DeviceDetectThemeManager.
 */
package com.lorlavio.liveroom.activity.detect;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lorlavio.liveroom.LiveRoomBrand;
import com.lorlavio.liveroom.R;
import com.lorlavio.liveroom.activity.detect.theme.DeviceDetectThemeManager;
import com.lorlavio.liveroom.databinding.ActivityDeviceDetectBinding;
import com.lorlavio.liveroom.databinding.DeviceDetectProgressBinding;
import com.lorlavio.liveroom.databinding.DeviceDetectResultBinding;

/** The progress bar's five step icons, and the result page, which shows whether every check passed. */
public class ProgressUI {

    private final Activity activity;
    private final DeviceDetectResultBinding result;
    private final TextView[] icons;

    public ProgressUI(Activity activity, IDeviceDetect.Presenter presenter, ActivityDeviceDetectBinding binding,
                      LiveRoomBrand brand) {
        this.activity = activity;
        result = binding.resultLayoutNew;
        DeviceDetectProgressBinding p = binding.progressLayout;
        // Array indexes match the presenter's step numbers 0..4, so update() uses the step
        // directly.
        icons = new TextView[]{p.networkIcon, p.cameraIcon, p.microphoneIcon, p.playerIcon, p.resultIcon};
    }

    /** Marks step's icon passed or failed; the last step (total - 1) also fills in the result page. */
    public void update(int step, int total, boolean success) {
        // Sets the top drawable to the theme's success or failure icon. step must lie in 0..4.
        icons[step].setCompoundDrawablesWithIntrinsicBounds(0, DeviceDetectThemeManager.resolveDrawable(activity,
                success ? R.attr.deviceDetectProgressSuccessIcon : R.attr.deviceDetectProgressFailedIcon), 0, 0);
        icons[step].setTextColor(DeviceDetectThemeManager.resolveColor(activity,
                success ? R.attr.deviceDetectProgressHighlightColor : R.attr.deviceDetectTextErrorColor));
        // A pass shows the centred buttons and hides the other button row, and a failure does the
        // reverse.
        if (step == total - 1) {
            result.title.setText(success ? R.string.detect_result_passed : R.string.detect_result_failed);
            result.centerButtons.setVisibility(success ? View.VISIBLE : View.GONE);
            result.buttons.setVisibility(success ? View.GONE : View.VISIBLE);
        }
    }
}
