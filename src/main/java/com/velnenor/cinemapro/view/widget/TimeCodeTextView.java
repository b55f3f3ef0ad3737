/*
 * Keeps a formatted recording time code and shows it on display ticks. setTimeCode splits elapsed
 * milliseconds into hours, minutes, seconds and a frame number at the given rate and stores the
 * string. onUpdateDisplayRequested then copies it to the text only if it is non-empty and differs
 * from what is shown.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.UpdateDisplayMonitor;

import java.util.Locale;

public class TimeCodeTextView extends AppCompatTextView implements UpdateDisplayMonitor.UpdateDisplayListener {

    private static final int MILLI = 1000;
    private static final int DIV_MIN = 60;
    private static final int DIV_HOUR = 3600;

    private String mTimeCode = null;

    public TimeCodeTextView(Context context) {
        super(context);
    }

    public TimeCodeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeCodeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: 3,723,450 ms at 24 fps is 3723 s, giving 1 h 2 min 3 s. The remaining 450 ms *
     * 24 / 1000 gives frame 10. fps must be 1..1000. Hours
     * do not wrap.
     */
    public void setTimeCode(long recordingTimeMillis, int fps) {
        final long recordingTimeSec = recordingTimeMillis / MILLI;
        final long hour = recordingTimeSec / DIV_HOUR;
        // Minutes and seconds come from the seconds left after whole hours: 3723 % 3600 = 123,
        // giving 2 min and 3 s.
        final int min = (int) (recordingTimeSec % DIV_HOUR / DIV_MIN);
        final int sec = (int) (recordingTimeSec % DIV_HOUR % DIV_MIN);
        final int msec = (int) (recordingTimeMillis % MILLI);
        // Integer division truncates, so the frame count runs from 0 to fps - 1.
        final int frame = msec * fps / MILLI;
        // The resource string must take a long and three ints, in the order hour, min, sec, frame.
        mTimeCode = String.format(Locale.US,
                getContext().getString(R.string.cinema_rec_strings_recording_time_code_txt),
                hour, min, sec, frame);
    }

    private void updateTimeCode() {
        // Null or empty leaves the current text; equal text skips setText.
        if (!TextUtils.isEmpty(mTimeCode) && !TextUtils.equals(mTimeCode, getText())) {
            setText(mTimeCode);
        }
    }

    @Override
    public void onUpdateDisplayRequested() {
        updateTimeCode();
    }

}
