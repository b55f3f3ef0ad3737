/*
 * Shows the battery percentage as text, and blinks it in a warning color whenever the battery
 * state is anything but normal. Battery events only store the formatted text and the low flag. The
 * view changes only on display-update callbacks, which use the uptime clock to pick between the
 * stored text and an empty string.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.SystemEventNotifier;
import com.velnenor.cinemapro.UpdateDisplayMonitor;

import java.util.Locale;

public class BatteryTextView extends AppCompatTextView
        implements SystemEventNotifier.SystemEventListener, UpdateDisplayMonitor.UpdateDisplayListener {

    /**
     * Half of a 1000 ms blink cycle. While the battery is low, the text is blank in the first half
     * of each cycle.
     */
    private static final long BLINK_MILLIS = 500;

    private boolean mIsLowBattery;
    /**
     * Field initializers run after the superclass constructor, so getContext() is available here.
     * This placeholder shows until the first battery event.
     */
    private String mBattery  = getContext().getString(R.string.cinema_rec_strings_no_value_setting_hyphen_txt);
    private int mNormalColor;
    private int mWarningColor;

    public BatteryTextView(final Context context) {
        this(context, null);
    }

    public BatteryTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mNormalColor = ContextCompat.getColor(context, R.color.cinema_pro_text_color_primary);
        mWarningColor = ContextCompat.getColor(context, R.color.cinema_pro_text_color_red);
    }

    private void setBattery(SystemEventNotifier.BatteryState state, int percentage) {
        // Formatting with Locale.US keeps the number's form the same whatever the device locale.
        mBattery = String.format(Locale.US, getContext().getString(R.string.cinema_rec_1st_value_battery_txt),
                percentage);
        mIsLowBattery = (state != SystemEventNotifier.BatteryState.NORMAL);
    }

    @Override
    public void onBatteryStateChanged(SystemEventNotifier.BatteryState state, int percentage) {
        // Null states are dropped, and percentages are clamped to 0..100, so 120 shows as 100.
        if (state == null) {
            return;
        }
        if (percentage < 0) {
            percentage = 0;
        } else if (percentage > 100) {
            percentage = 100;
        }

        setBattery(state, percentage);
    }

    private void updateBattery() {
        String text;
        // The blink phase comes from the uptime clock, not from when the warning began. At uptime
        // 12300 ms, 12300 % 1000 = 300, which is below 500, so the text is blank.
        if (mIsLowBattery && (SystemClock.uptimeMillis() % (BLINK_MILLIS * 2) < BLINK_MILLIS)) {
            text = "";
        } else {
            text = mBattery;
        }

        // The text color is set only together with a change of text.
        if (TextUtils.equals(text, getText())) {
            // no update necessary
            return;
        }
        setText(text);
        setTextColor(mIsLowBattery ? mWarningColor : mNormalColor);
    }

    @Override
    public void onThermalStateChanged(SystemEventNotifier.ThermalState state) {
    }

    @Override
    public void onUpdateDisplayRequested() {
        updateBattery();
    }
}
