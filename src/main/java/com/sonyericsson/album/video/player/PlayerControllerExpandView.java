package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sonyericsson.album.video.R;

/**
 * The panel the expand button opens under the seek bar: play mode, manual rotation, and the flash
 * skip buttons (a tap skips, holding winds).
 */
public class PlayerControllerExpandView extends LinearLayout {

    /**
     * The buttons of the panel.
     */
    enum ButtonType {
        PlayMode,
        ManualRotate,
        FlashBackward,
        FlashForward,
    }

    /**
     * Told of the panel's buttons and touches.
     */
    interface IPlayerControllerExpandViewListener {
        void onClick(ButtonType type);

        void onTouch(MotionEvent ev);
    }

    private IPlayerControllerExpandViewListener mListener;
    private VideoPlayerControllerWrapper mController;
    private Capability mCapability;
    private View mPlayModeButton;
    private ImageButton mRotateButton;
    private View mFlashBackwardButton;
    private View mFlashForwardButton;
    private boolean mIsFlashBackwardEnabled = true;
    private boolean mIsFlashForwardEnabled = true;
    private boolean mIsWinding;

    public PlayerControllerExpandView(Context context) {
        super(context);
    }

    public PlayerControllerExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerControllerExpandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener == null) {
                return;
            }
            if (v == mPlayModeButton) {
                mListener.onClick(ButtonType.PlayMode);
            } else if (v == mRotateButton) {
                mListener.onClick(ButtonType.ManualRotate);
            } else if (v == mFlashBackwardButton || v == mFlashForwardButton) {
                boolean isForward = v == mFlashForwardButton;
                // The button stays off until the skip is done (onFlashCompleted).
                setFlashButtonEnabled(isForward && mIsFlashBackwardEnabled,
                        !isForward && mIsFlashForwardEnabled);
                mController.flash(isForward);
                mListener.onClick(isForward ? ButtonType.FlashForward : ButtonType.FlashBackward);
            }
        }
    };

    private final OnLongClickListener mOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            mIsWinding = true;
            mController.startWinding(v == mFlashForwardButton);
            return true;
        }
    };

    private final OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mListener != null) {
                mListener.onTouch(event);
            }
            int action = event.getActionMasked();
            if (mIsWinding
                    && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                mIsWinding = false;
                mController.stopWinding();
                // The winding ends the press; it is not a tap.
                return true;
            }
            return false;
        }
    };

    /**
     * @param capability what is offered; the flash buttons need the flash skip.
     * @param listener told of the buttons.
     * @param seekBarController the seek bar of the controller.
     * @param controller the player.
     * @param viewsController the video views.
     * @param orientation the Configuration orientation, which the rotate button turns away from.
     * @param isScreenOrientationSensor true when the screen follows the device's sensor, so that
     *            it can be turned by hand.
     */
    void init(Capability capability, IPlayerControllerExpandViewListener listener,
            SeekBarController seekBarController, VideoPlayerControllerWrapper controller,
            PlayerViewsController viewsController, int orientation,
            boolean isScreenOrientationSensor) {
        mCapability = capability;
        mListener = listener;
        mController = controller;
        mPlayModeButton = findViewById(R.id.expand_play_mode_button);
        mRotateButton = (ImageButton) findViewById(R.id.expand_rotate_button);
        mFlashBackwardButton = findViewById(R.id.expand_flash_backward_button);
        mFlashForwardButton = findViewById(R.id.expand_flash_forward_button);

        mPlayModeButton.setOnClickListener(mOnClickListener);
        mPlayModeButton.setOnTouchListener(mOnTouchListener);
        mRotateButton.setOnClickListener(mOnClickListener);
        mRotateButton.setOnTouchListener(mOnTouchListener);
        mRotateButton.setVisibility(isScreenOrientationSensor ? VISIBLE : GONE);
        mRotateButton.setImageResource(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.drawable.mvp_rotate_portrait_icn : R.drawable.mvp_rotate_landscape_icn);
        for (View button : new View[] {mFlashBackwardButton, mFlashForwardButton}) {
            button.setOnClickListener(mOnClickListener);
            button.setOnLongClickListener(mOnLongClickListener);
            button.setOnTouchListener(mOnTouchListener);
        }
        updateFlashButtonsVisibility();
    }

    /**
     * The flash buttons show when the flash skip is offered and the item has a duration.
     */
    void updateFlashButtonsVisibility() {
        if (mFlashBackwardButton == null) {
            return;
        }
        int visibility = mCapability.isEnableSecFlash() && mController.getDuration() > 0
                ? VISIBLE : GONE;
        mFlashBackwardButton.setVisibility(visibility);
        mFlashForwardButton.setVisibility(visibility);
    }

    void setFlashButtonEnabled(boolean backward, boolean forward) {
        mIsFlashBackwardEnabled = backward;
        mIsFlashForwardEnabled = forward;
        if (mFlashBackwardButton != null) {
            mFlashBackwardButton.setEnabled(backward && isEnabled());
            mFlashForwardButton.setEnabled(forward && isEnabled());
        }
    }

    boolean isFlashBackwardButtonEnabled() {
        return mIsFlashBackwardEnabled;
    }

    boolean isFlashForwardButtonEnabled() {
        return mIsFlashForwardEnabled;
    }

    /**
     * @return true when the panel has a button to show.
     */
    boolean isExpandable() {
        return mPlayModeButton != null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mPlayModeButton != null) {
            mPlayModeButton.setEnabled(enabled);
            mRotateButton.setEnabled(enabled);
            setFlashButtonEnabled(mIsFlashBackwardEnabled, mIsFlashForwardEnabled);
        }
    }

    void destroy() {
        if (mIsWinding && mController != null) {
            mController.stopWinding();
        }
        mIsWinding = false;
        mListener = null;
    }
}
