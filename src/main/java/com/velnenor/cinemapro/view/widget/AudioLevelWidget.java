/*
 * Drives a two-channel meter of sixteen segments per channel. Audio reports arrive through
 * onReportAudioLevel and are folded into the loudest dBFS per channel. Each display tick through
 * onUpdateDisplayRequested turns that maximum into a segment count, moves a decaying peak marker
 * and activates the matching segment views. It then flags the values as consumed, so the next
 * report starts a fresh maximum. The enabled state comes from the AudioDeviceManager singleton,
 * and its change callbacks restyle the labels and segments and clear pending levels.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.recorder.AudioDeviceManager;

import java.util.ArrayList;

public class AudioLevelWidget extends FrameLayout
        implements AudioDeviceManager.AudioRecorderListener, UpdateDisplayMonitor.UpdateDisplayListener,
        AudioDeviceManager.AudioEnableStateChangedListener {

    public static final String TAG = AudioLevelWidget.class.getSimpleName();

    /**
     * Once a new peak is reached, its marker stays lit for this long before it starts to fall.
     */
    private static final long AUDIO_LEVEL_PEAK_HOLD_DURATION_MILLIS = 500;
    /**
     * After the hold ends, the peak marker drops one segment per period, and at most one step per
     * display update.
     */
    private static final long AUDIO_LEVEL_PEAK_ATTENUATION_PERIOD_MILLIS = 100;
    public static final int AUDIO_LEVEL_METER_NUMBER = 2;

    /**
     * Lower bounds in dBFS of segments 1 to 16: a reading at or above entry i lights i + 1
     * segments.
     */
    private static final int[] AUDIO_LEVEL_THRESHOLD = {
            -96, -63, -45, -38, -34, -30, -27, -24, -21, -18, -15, -12, -9, -6, -3, -1
    };
    public static final int AUDIO_LEVEL_MIN_DBFS = -96;
    public static final int AUDIO_LEVEL_MAX_DBFS = 0;
    public static final int AUDIO_LEVEL_RANGE_DBFS = AUDIO_LEVEL_MAX_DBFS - AUDIO_LEVEL_MIN_DBFS;

    /**
     * Segment number of the held peak per channel, from 0 to 16. A value of 0 marks nothing, since
     * segment numbers start at 1.
     */
    private int[] mPeakNum = {0, 0};
    /**
     * Uptime in ms after which each channel's peak may drop one step.
     */
    private long[] mPeakDisplayEndTime = {0, 0};
    /**
     * Segment views of channel 1, ordered from the lowest threshold to the highest and filled in
     * onFinishInflate.
     */
    private ArrayList<View> mLevelGaugeList1 = new ArrayList<>();
    private ArrayList<View> mLevelGaugeList2 = new ArrayList<>();
    /**
     * Loudest dBFS reported per channel since the last redraw; -96 means silence.
     */
    private int[] mAudioLevel = {AUDIO_LEVEL_MIN_DBFS, AUDIO_LEVEL_MIN_DBFS};
    /**
     * True once a redraw has used mAudioLevel, which tells the next report to restart the maximum.
     */
    private boolean mIsUpdated = false;
    private final DisplayType mDisplayType;

    private enum DisplayType {
        TYPE_BUTTON,
        TYPE_DISPLAY,
    }

    public AudioLevelWidget(Context context) {
        this(context, null);
    }

    public AudioLevelWidget(Context context, AttributeSet attr) {
        super(context, attr);
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.AudioLevelWidget);
        // When styled attribute index 0 is true, button styling is used; when it is absent or
        // false, display styling is used.
        mDisplayType = a.getBoolean(0, false)
                ? DisplayType.TYPE_BUTTON : DisplayType.TYPE_DISPLAY;
        a.recycle();
        // The meter views are inflated as children of this layout, so the findViewById calls below
        // resolve inside it.
        LayoutInflater.from(context).inflate(R.layout.widget_audio_level, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Insertion order matters: position n-1 is compared with segment number n in
        // updateAudioLevelGauge.
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge1));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge2));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge3));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge4));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge5));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge6));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge7));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge8));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge9));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge10));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge11));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge12));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge13));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge14));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge15));
        mLevelGaugeList1.add(findViewById(R.id.audio_level_gauge16));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge1));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge2));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge3));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge4));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge5));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge6));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge7));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge8));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge9));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge10));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge11));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge12));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge13));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge14));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge15));
        mLevelGaugeList2.add(findViewById(R.id.audio_level_2_gauge16));
        // Registration happens here, once inflation finishes; onDetachedFromWindow is where it is
        // removed.
        AudioDeviceManager.getInstance().registerAudioEnableStateChangedListener(this);
        // The first styling uses the manager's state, read through the isEnabled override.
        updateDisplayStyle(mDisplayType, isEnabled());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AudioDeviceManager.getInstance().unregisterAudioEnableStateChangedListener(this);
    }

    /**
     * Example for one channel: a maximum of -20 dBFS gives level 9. If the held peak was 12 and
     * its hold has run out, the peak becomes 11 with a 100 ms deadline, and segments 1 to 9 plus
     * 11 are activated.
     */
    private void updateAudioLevelGauge() {
        ArrayList<ArrayList<View>> levelGaugeLists = new ArrayList<>();
        levelGaugeLists.add(mLevelGaugeList1);
        levelGaugeLists.add(mLevelGaugeList2);

        for (int i = 0; i < AUDIO_LEVEL_METER_NUMBER; i++) {
            ArrayList<View> levelGaugeList = levelGaugeLists.get(i);
            int level = calcAudioGaugeLevel(mAudioLevel[i]);
            long displayTime = SystemClock.uptimeMillis();
            // An equal level also restarts the hold, so a steady signal keeps the marker in place.
            if (level >= mPeakNum[i]) {
                mPeakNum[i] = level;
                mPeakDisplayEndTime[i] = displayTime + AUDIO_LEVEL_PEAK_HOLD_DURATION_MILLIS;
            } else if (displayTime > mPeakDisplayEndTime[i]) {
                // This is reached only when the peak is above the level, so the peak never falls
                // below the level or below 0.
                mPeakNum[i]--;
                mPeakDisplayEndTime[i] = displayTime + AUDIO_LEVEL_PEAK_ATTENUATION_PERIOD_MILLIS;
            }

            int num = 1;
            for(View view : levelGaugeList) {
                if (num <= level || num == mPeakNum[i]) {
                    view.setActivated(true);
                } else {
                    view.setActivated(false);
                }
                num++;
            }
        }
        // The values are cleared on the next report, not here, so a tick with no new report
        // redraws the same levels.
        mIsUpdated = true;
    }

    @Override
    public boolean isEnabled() {
        return AudioDeviceManager.getInstance().isEnabled();
    }

    /**
     * Maps dBFS to a count of lit segments from 0 to 16 by scanning the thresholds from the top.
     * For example, -50 falls between -63 and -45 and gives 2, -1 or louder gives 16, and -96 or
     * lower gives 0.
     */
    private int calcAudioGaugeLevel(int dbfs) {
        if (dbfs <= AUDIO_LEVEL_MIN_DBFS) {
            return 0;
        }
        for (int i = AUDIO_LEVEL_THRESHOLD.length - 1; i >= 0; i--) {
            if (dbfs >= AUDIO_LEVEL_THRESHOLD[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public void onReportAudioLevel(int[] dbfsList) {
        if (!isEnabled()) {
            return;
        }
        // The first report after a redraw starts again from -96 instead of keeping older maxima.
        if (mIsUpdated) {
            resetAudioLevel();
        }
        // Entries beyond the two channels are ignored.
        for (int i = 0;  i < dbfsList.length && i < AUDIO_LEVEL_METER_NUMBER; i++) {
            if (dbfsList[i] > mAudioLevel[i]) {
                mAudioLevel[i] = dbfsList[i];
            }
        }
        // When a report has a single channel, the second meter mirrors the first.
        if (dbfsList.length < AUDIO_LEVEL_METER_NUMBER) {
            mAudioLevel[1] = mAudioLevel[0];
        }
    }

    @Override
    public void onError() {
    }

    @Override
    public void onUpdateDisplayRequested() {
        updateAudioLevelGauge();
    }

    @Override
    public void onEnableStateChanged(boolean isEnabled) {
        updateDisplayStyle(mDisplayType, isEnabled);
        // After disabling, reports are ignored, so later ticks draw level 0 and the peak markers
        // fall away through the normal hold and decay.
        if (!isEnabled) {
            resetAudioLevel();
        }
    }

    /**
     * In button mode, the container gets a background and all 32 segments get drawables chosen in
     * setGaugeStyle. In display mode only segments 12 to 16 of each row are set here; the others
     * keep the backgrounds from the layout.
     */
    private void updateDisplayStyle(DisplayType displayType, boolean enabled) {
        setTextStyle(enabled);

        switch (displayType) {
            case TYPE_BUTTON:
                findViewById(R.id.audio_level_view).setBackgroundResource(R.drawable.button_background_color);
                setGaugeStyle(mLevelGaugeList1);
                setGaugeStyle(mLevelGaugeList2);
                break;
            case TYPE_DISPLAY:
                setMaxGaugeStyle(R.id.audio_level_gauge16, R.id.audio_level_2_gauge16);
                setLargeGaugeStyle(R.id.audio_level_gauge12, R.id.audio_level_gauge13, R.id.audio_level_gauge14, R.id.audio_level_gauge15,
                        R.id.audio_level_2_gauge12, R.id.audio_level_2_gauge13, R.id.audio_level_2_gauge14, R.id.audio_level_2_gauge15);
                break;
            default:
                break;
        }
    }

    /**
     * Both labels get a color state list: when enabled, the primary text color for the display
     * type; when disabled, the gauge off color.
     */
    private void setTextStyle(boolean enabled) {
        int textColor = -1;
        if (enabled) {
            switch (mDisplayType) {
                case TYPE_BUTTON:
                    textColor = R.color.cinema_pro_color_state_primary_text;
                    break;
                case TYPE_DISPLAY:
                    textColor = R.color.cinema_pro_text_color_primary;
                    break;
                default:
                    break;
            }
        } else {
            textColor = R.color.audio_level_gauge_normal_off_color;
        }
        TextView audioLevelText1st = (TextView) findViewById(R.id.audio_level_text_1st);
        audioLevelText1st.setTextColor(getContext().getColorStateList(textColor));
        TextView audioLevelText2nd = (TextView) findViewById(R.id.audio_level_text_2nd);
        audioLevelText2nd.setTextColor(getContext().getColorStateList(textColor));
    }

    /**
     * Each entry is a container whose child with id gauge receives the drawable. Segment 16 gets
     * the max style, 12 to 15 the large style and the rest the normal style.
     */
    private void setGaugeStyle(ArrayList<View> levelGaugeList) {
        for (View v : levelGaugeList) {
            View gauge = v.findViewById(R.id.gauge);
            if (v.getId() == R.id.audio_level_gauge16 || v.getId() == R.id.audio_level_2_gauge16) {
                gauge.setBackgroundResource(R.drawable.audio_level_button_gauge_max);
            } else if (v.getId() == R.id.audio_level_gauge12 || v.getId() == R.id.audio_level_gauge13
                    || v.getId() == R.id.audio_level_gauge14 || v.getId() == R.id.audio_level_gauge15
                    || v.getId() == R.id.audio_level_2_gauge12 || v.getId() == R.id.audio_level_2_gauge13
                    || v.getId() == R.id.audio_level_2_gauge14 || v.getId() == R.id.audio_level_2_gauge15) {
                gauge.setBackgroundResource(R.drawable.audio_level_button_gauge_large);
            } else {
                gauge.setBackgroundResource(R.drawable.audio_level_button_gauge_normal);
            }
        }
    }

    /**
     * Applies the display-mode max drawable to the gauge child of each given segment id.
     */
    private void setMaxGaugeStyle(int... resIds) {
        for (int resId : resIds) {
            View gauge = findViewById(resId).findViewById(R.id.gauge);
            gauge.setBackgroundResource(R.drawable.audio_level_gauge_max);
        }
    }

    /**
     * Applies the display-mode large drawable to the gauge child of each given segment id.
     */
    private void setLargeGaugeStyle(int... resIds) {
        for (int resId : resIds) {
            View gauge = findViewById(resId).findViewById(R.id.gauge);
            gauge.setBackgroundResource(R.drawable.audio_level_gauge_large);
        }
    }

    /**
     * This also clears mIsUpdated, so the next report builds on the -96 baseline without another
     * reset.
     */
    private void resetAudioLevel() {
        mAudioLevel[0] = AUDIO_LEVEL_MIN_DBFS;
        mAudioLevel[1] = AUDIO_LEVEL_MIN_DBFS;
        mIsUpdated = false;
    }
}
