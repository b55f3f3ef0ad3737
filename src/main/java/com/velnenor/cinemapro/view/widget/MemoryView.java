/*
 * Shows the recording space left on the selected storage, either as megabytes or as hours and
 * minutes, and blinks it in the warning colour once under 600 seconds remain. Size, recording rate
 * and format events recompute the cached text and low-storage flag. onUpdateDisplayRequested only
 * copies that cached state to the views. Size events for storage other than the type set through
 * updateMemoryType are ignored.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.RecordingFileSizeMonitor;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.setting.parameters.RemainingMemoryFormat;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;

/**
 * The UI of showing memory information.
 */
public class MemoryView extends LinearLayoutCompat implements Storage.StorageStateListener,
        UpdateDisplayMonitor.UpdateDisplayListener, RecordingFileSizeMonitor.RecordingFileSizeChangedListener {

    /**
     * Half the blink period: hidden for 500 ms, shown for 500 ms.
     */
    private static final long BLINK_MILLIS = 500;
    private static final long REMAINING_TIME_LOW = 600; // 600 seconds.

    private TextView mMemoryTextView;
    private ImageView mMemoryImageView;
    private long mAvailableSize;
    private boolean mStorageStatusChanged;
    private boolean mIsLowStorage;
    /**
     * Placeholder until an event produces a value; field initialisers may call getContext because
     * the superclass constructor has already run.
     */
    private String mMemory = getContext().getString(
            R.string.cinema_rec_strings_no_value_setting_hyphen_txt);
    private int mNormalColor = getContext().getColor(R.color.cinema_pro_text_color_primary);

    private int mWarningColor = getContext().getColor(R.color.cinema_pro_text_color_red);

    private StorageType mStorageType = StorageType.UNKNOWN;

    /**
     * Divides bytes into seconds in getAvailableSecond, so it acts as bytes per second of
     * recording; zero or less means no time estimate.
     */
    private long mMinFileSize;
    private RemainingMemoryFormat mRemainingMemoryFormat;

    public MemoryView(Context context) {
        super(context);
    }

    public MemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMemoryTextView = findViewById(R.id.remaining_memory_value);
        mMemoryImageView = findViewById(R.id.remaining_memory_icon);
        // Forces the first updateMemory to apply the colour and icon.
        mStorageStatusChanged = true;
    }

    private void setMemory() {
        if (mRemainingMemoryFormat == RemainingMemoryFormat.TIME) {
            setMemoryByTime();
        } else {
            setMemoryByCapacity();
        }
    }

    private void setMemoryByCapacity() {
        // Decimal megabytes rounded half up to one place: 1,234,567,890 bytes shows as 1234.6.
        double sizeMbyte = mAvailableSize / 1E6;
        BigDecimal sizeMbyteRounded = new BigDecimal(sizeMbyte).setScale(1, BigDecimal.ROUND_HALF_UP);
        mMemory = String.format(Locale.US,
                getContext().getString(R.string.cinema_rec_1st_value_memory_txt),
                sizeMbyteRounded.toString());
    }

    private void setMemoryByTime() {
        Optional<Long> estimatedAvailableSec = getAvailableSecond();
        if (!estimatedAvailableSec.isPresent()) {
            // Without a rate the previous text is kept.
            return;
        }

        if (estimatedAvailableSec.get() <= 0) {
            mMemory = String.format(Locale.US, getContext().getString(
                    R.string.cinema_rec_remaining_memory_time_empty_txt));
        } else if (estimatedAvailableSec.get() < REMAINING_TIME_LOW) {
            mMemory = String.format(Locale.US, getContext().getString(
                    R.string.cinema_rec_remaining_memory_time_low_txt));
        } else {
            long hour = estimatedAvailableSec.get() / 3600;
            // Example: 8,700 seconds gives hour 2 and 145 % 60 = 25 minutes, shown as 20.
            long minute = estimatedAvailableSec.get() / 60 % 60 / 10 * 10; // Round down to 10 minutes.
            mMemory = String.format(Locale.US, getContext().getString(
                    R.string.cinema_rec_remaining_memory_time_normal_txt), hour, minute);
        }
    }

    private Optional<Long> getAvailableSecond() {
        if (mMinFileSize <= 0) {
            return Optional.empty();
        }
        // Subtract margin memory.
        long reservedMemory = 300000L;
        // Keeps 300,000 bytes in reserve and clamps at zero: 1,000,300,000 bytes free at 100,000
        // bytes per second returns 10,000.
        long estimatedAvailableSize = mAvailableSize - reservedMemory;
        if (estimatedAvailableSize < 0) {
            estimatedAvailableSize = 0;
        }
        return Optional.of(estimatedAvailableSize / mMinFileSize);
    }

    private void setStorageStatus() {
        Optional<Long> remainingTimeSec = getAvailableSecond();
        if (!remainingTimeSec.isPresent()) {
            // Without an estimate the low-storage flag is left as it was.
            return;
        }

        boolean beforeStorageStatus = mIsLowStorage;
        if (remainingTimeSec.get() < REMAINING_TIME_LOW) {
            mIsLowStorage = true;
        } else {
            mIsLowStorage = false;
        }
        // Only crossing the threshold flags a change, so colour and icon are not reapplied on
        // every size event.
        if (beforeStorageStatus != mIsLowStorage) {
            mStorageStatusChanged = true;
        }
    }

    private void updateMemory() {
        String text = mMemory;
        // While low, the text is blank during the first half of each 1,000 ms uptime period, which
        // blinks it as updates repeat.
        if (mIsLowStorage && (SystemClock.uptimeMillis() % (2 * BLINK_MILLIS)) < BLINK_MILLIS) {
            text = "";
        }
        if (!TextUtils.equals(text, mMemoryTextView.getText())) {
            mMemoryTextView.setText(text);
        }

        // Colour and icon are reapplied only after a flagged change, then the flag is cleared.
        if (mStorageStatusChanged) {
            mStorageStatusChanged = false;
            mMemoryTextView.setTextColor(mIsLowStorage ? mWarningColor : mNormalColor);
            if (mStorageType == StorageType.INTERNAL) {
                mMemoryImageView.setImageResource(R.drawable.cinemapro_internal_storage_icn);
            } else if (mStorageType == StorageType.EXTERNAL_CARD) {
                mMemoryImageView.setImageResource(R.drawable.cinemapro_sdcard_icn);
            } else {
                mMemoryImageView.setImageResource(android.R.color.transparent);
            }
        }
    }

    @Override
    public void onStorageSizeChanged(StorageType type, long availableSize) {
        // Only the type set by updateMemoryType is tracked.
        if(type != mStorageType) {
            return;
        }

        mAvailableSize = availableSize;
        // A negative size is treated as empty.
        if (mAvailableSize < 0) {
            mAvailableSize = 0;
        }
        setMemory();
        setStorageStatus();
    }

    @Override
    public void onUpdateDisplayRequested() {
        updateMemory();
    }

    @Override
    public void onRecordingFileSizeChanged(long fileSize) {
        mMinFileSize = fileSize;
        // A new rate changes both the time text and the low-storage flag.
        setMemory();
        setStorageStatus();
    }

    /**
     * Sets remaining memory format type.
     *
     * @param formatType one of remaining memory format types.
     */
    public void setRemainingMemoryFormatType(RemainingMemoryFormat formatType) {
        mRemainingMemoryFormat = formatType;
        // The low-storage flag is not re-evaluated, since it depends only on size and rate.
        setMemory();
    }

    /**
     * Change memory manager.
     *
     * @param type The type of memory. (e.g. {@link StorageType#INTERNAL} or
     *        {@link StorageType#EXTERNAL_CARD})
     * @param freeSpace Available drive space in bytes.
     */
    public void updateMemoryType(StorageType type, long freeSpace) {
        mStorageType = type;
        // Set before delegating so the new type's icon is drawn even if the low-storage state
        // stays the same.
        mStorageStatusChanged = true;
        onStorageSizeChanged(mStorageType, freeSpace);
    }

    /**
     * {@inheritDoc}
     * <P>
     * Do nothing.
     */
    @Override
    public void onStorageStateChanged(StorageType storage, Storage.StorageState state, Storage.StorageReadyState step) {
        // Do nothing.
    }
}
