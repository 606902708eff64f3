/*
 * Shows a toast with a vertical seek bar that reflects a brightness change of change percentage
 * points. show applies the new value through AppUtils, while showBrightnessProgress changes only
 * the current window's brightness attribute. Both methods share one toast and one seek bar with a
 * 0–100 range, built on the first call to either method.
 */
package com.fh.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fh.hdutil.AppUtils;
import com.fh.lib.verticalseekbar.VerticalSeekBar;
import com.zenrafen.rxdrone.R;

public class BrightnessToast {
    private Toast toast;
    private Activity context;
    private VerticalSeekBar sbBrightness;
    private final static int maxValue = 100;

    public BrightnessToast(Activity context) {
        this.context = context;
    }

    /**
     * Caps the sum at 100. A negative sum keeps the bar at the current value and applies nothing;
     * for example, brightness 30 with change -40 stays at 30.
     */
    public void show(int change) {
        int brightness = AppUtils.getScreenBrightness(context);
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.view_brightness, null);
            sbBrightness = view.findViewById(R.id.view_brightness_seek_progress);
            sbBrightness.setMax(maxValue);
            sbBrightness.setProgress(brightness);
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        int newValue = Math.min(brightness + change, maxValue);
        if (newValue >= 0) {
            sbBrightness.setProgress(newValue);
            AppUtils.setBrightness(context, newValue);
        } else {
            sbBrightness.setProgress(brightness);
        }
        toast.show();
    }

    public void showBrightnessProgress(int change) {
        Window window = context.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // screenBrightness is a fraction from 0 to 1, so 0.5 becomes 50. Android's default of -1,
        // meaning no override, becomes -100 here.
        int currentVolume = (int) (lp.screenBrightness * 100);
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.view_brightness, null);
            sbBrightness = view.findViewById(R.id.view_brightness_seek_progress);
            sbBrightness.setMax(maxValue);
            sbBrightness.setProgress(currentVolume);
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        int newProgress = Math.min(currentVolume + change, maxValue);
        //newProgress不小于0即可
        if (newProgress >= 0) {
            sbBrightness.setProgress(newProgress);
        } else {
            sbBrightness.setProgress(0);
            newProgress = 0;
        }
        // Negative results are clamped to 0 before being written back, so 50 with change -60
        // stores 0.0, and 50 with change +20 stores 0.7.
        lp.screenBrightness = (float) newProgress / 100;
        window.setAttributes(lp);
        toast.show();
    }

    public static int getMaxValue() {
        return maxValue;
    }
}
