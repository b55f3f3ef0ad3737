/*
 * Shows a focus control dialog over the camera preview where the user switches between auto (AF)
 * and manual (MF) focus, moves a 0–999 focus slider, places two marker sliders and pulls focus to
 * either marker. D-pad keys, slider drags, press-and-hold far/near buttons and pull buttons all
 * drive one shared FocusMovingController. Its listener writes each new position to the slider and
 * to the FOCUS_RANGE user setting, and it sets the mode to MF. Setting and focus-info listeners
 * are registered in onStart and removed in onStop, while settings are loaded and listeners bound
 * in onResume, after onActivityCreated has fetched mSettings. Changes to the focus mode or to the
 * marker-enabled flag rerun changeDisplay, which shows or hides the manual controls and rebuilds
 * the D-pad focus chain.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.FocusRange;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.controller.FocusMovingController;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.view.widget.PressButton;
import com.velnenor.cinemapro.view.widget.SliderView;
import com.velnenor.cinemapro.view.widget.TouchAutoFocusView;

/**
 * Reuses the BaseDialog frame with its header hidden, its alternate button turned into the AF/MF
 * toggle and its settings button shown. mCameraAccessor is inherited and is assigned in onAttach.
 */
public class FocusSettingDialog extends BaseDialog {

    /**
     * Bound to the main looper and handed to CinemaSettings in onStart together with
     * mCinemaSettingChangedListener.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fetched from the activity in onActivityCreated and set to null in onDestroyView. Callbacks
     * that may run late check it for null before touching settings.
     */
    private UserSettings mSettings;
    private TextView mFocusModeButton;
    private TextView mOkButton;
    private View mSettingButton;
    private SliderView mFocusSeekBar;
    private SliderView mLabelSeekBar1st;
    private SliderView mLabelSeekBar2nd;
    private SeekBar mLabelPointerSeekBar1st;
    private SeekBar mLabelPointerSeekBar2nd;
    private Button mPullFocusButton1st;
    private Button mPullFocusButton2nd;
    private PressButton mFocusButtonFar;
    private PressButton mFocusButtonNear;
    /**
     * One controller serves the focus slider, both marker sliders, the pull buttons and the
     * far/near buttons. Most handlers call cancel() before starting something else, so an earlier
     * run does not keep reporting positions into a different control.
     */
    private FocusMovingController mFocusMovingController;
    /**
     * Receives the positions of main-slider movements. Each one updates the slider, stores the
     * value as the FOCUS_RANGE integer and sets the mode to MF.
     */
    private FocusMovingController.FocusMovingControlListener mFocusMovingControlListener;

    /**
     * FOCUS_RANGE mode captured in loadSettings on every resume. It chooses the first display in
     * bindInitialSettings and is the "before" mode in the research report sent from onCloseDialog.
     */
    private UserSettingValue mInitialFocusRange;

    /**
     * Integer focus position captured with mInitialFocusRange. It seeds the focus slider and is
     * the "before" position in the research report.
     */
    private int mInitialFocusRangeValue;

    /**
     * True while a translated manual-focus key holds a far/near button pressed. In that case
     * onPress reports VOL_PLUS/VOL_MINUS instead of UP/DOWN.
     */
    private boolean mIsFocusingByVolumeKey;

    /**
     * Create a new instance.
     *
     * @return the created dialog.
     */
    public static FocusSettingDialog newInstance() {
        return new FocusSettingDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement CameraAccessor; with any other activity this cast
        // throws ClassCastException.
        mCameraAccessor = (CameraAccessor) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view fields below are looked up only when the base returns a view. If it returns
        // null they stay unset, while the controller and its listener are still created.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.findViewById(R.id.header).setVisibility(View.GONE);
            // The root itself does not consume taps. The center and bottom regions get their own
            // OK handlers further down.
            view.setClickable(false);

            // The base dialog's alternate button serves as the AF/MF toggle. Its label is set in
            // bindInitialSettings and flipped in its click handler.
            mFocusModeButton = (TextView) view.findViewById(R.id.alt_button);
            mFocusModeButton.setVisibility(View.VISIBLE);

            mOkButton = (TextView) view.findViewById(R.id.ok_button);
            mSettingButton = view.findViewById(R.id.setting_button);
            mSettingButton.setVisibility(View.VISIBLE);
            mLabelSeekBar1st = (SliderView) view.findViewById(R.id.seekbar_focus_label_1st);
            mLabelSeekBar2nd = (SliderView) view.findViewById(R.id.seekbar_focus_label_2nd);
            mFocusSeekBar = (SliderView) view.findViewById(R.id.seekbar_focus);
            mLabelPointerSeekBar1st =
                    (SeekBar) view.findViewById(R.id.seekbar_focus_label_pointer_1st);
            // Pointer bars only mirror the marker sliders' progress, so they are disabled and the
            // user cannot drag them directly.
            mLabelPointerSeekBar1st.setEnabled(false);
            mLabelPointerSeekBar2nd =
                    (SeekBar) view.findViewById(R.id.seekbar_focus_label_pointer_2nd);
            mLabelPointerSeekBar2nd.setEnabled(false);
            mPullFocusButton1st = (Button) view.findViewById(R.id.focus_speed_button_1st);
            // Builds the accessibility text by inserting the 1st marker's indicator label into the
            // shared marker-button format string; the 2nd button below does the same with its own
            // label.
            mPullFocusButton1st.setContentDescription(
                    getResources().getString(R.string.cinema_rec_accessibility_marker_button_txt,
                            getResources().getString(
                                    R.string.cinema_rec_focus_marker_indicator_1st_txt)));
            mPullFocusButton2nd = (Button) view.findViewById(R.id.focus_speed_button_2nd);
            mPullFocusButton2nd.setContentDescription(
                    getResources().getString(R.string.cinema_rec_accessibility_marker_button_txt,
                            getResources().getString(
                                    R.string.cinema_rec_focus_marker_indicator_2nd_txt)));
            mFocusButtonFar = (PressButton) view.findViewById(R.id.button_focus_far);
            mFocusButtonNear = (PressButton) view.findViewById(R.id.button_focus_near);
            // Shown here at first. setTouchFocus then hides it in AF or keeps it visible in MF on
            // every resume and on every mode change.
            TouchAutoFocusView touchFocusView =
                    (TouchAutoFocusView) view.findViewById(R.id.touch_focus_area);
            touchFocusView.setVisibility(View.VISIBLE);
            // Both run before any mode-dependent visibility is applied. setNextFocus runs again
            // from changeDisplay once the real visibility is known.
            setOnKeyListener();
            setNextFocus();

            // A tap on the center region confirms the dialog just like the OK button.
            view.findViewById(R.id.center).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickOk();
                }
            });

            // A tap on the bottom region also confirms the dialog through onClickOk.
            view.findViewById(R.id.bottom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickOk();
                }
            });

            // Removes any touch listener on the dialog's root container, leaving touches to its
            // child views such as the touch-focus area.
            view.findViewById(R.id.entire_setting_dialog).setOnTouchListener(null);
            final TextView nearTextView = (TextView) view.findViewById(R.id.near_text);
            // Runs once after the first layout and makes the near label square. The side set to 0
            // is derived from the other side at ratio 1:1. For example, a label 30 wide and 40
            // tall gets width 0, which then becomes 40.
            nearTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first, so the layout pass triggered by
                    // setLayoutParams below does not run the adjustment again.
                    nearTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    ConstraintLayout.LayoutParams
                            nearTextViewParams =
                            (ConstraintLayout.LayoutParams)
                                    nearTextView.getLayoutParams();
                    if (nearTextView.getHeight() > nearTextView.getWidth()) {
                        nearTextViewParams.width = 0;
                        nearTextViewParams.dimensionRatio = "h,1:1";
                    } else {
                        nearTextViewParams.height = 0;
                        nearTextViewParams.dimensionRatio = "w,1:1";
                    }
                    nearTextView.setLayoutParams(nearTextViewParams);
                }
            });
        }

        // Listens for fragments in the same manager (false excludes nested ones) so focus can be
        // restored when FocusDetailSettingDialog detaches. onDestroyView unregisters it.
        if (getFragmentManager() != null) {
            getFragmentManager().registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks,
                    false);
        }
        // A new controller and listener are made on every view creation, and the handlers bound
        // later use these fields.
        mFocusMovingController = new FocusMovingController();
        mFocusMovingControlListener = new FocusMovingController.FocusMovingControlListener() {
            @Override
            public void onFocusMoved(int position) {
                // Positions that arrive after onDestroyView has cleared mSettings are dropped
                // instead of being written.
                if (mFocusSeekBar == null || mSettings == null) {
                    return;
                }
                mFocusSeekBar.setProgress(position);
                // Any controller-driven move stores its position and sets MF, so moving focus
                // while in AF switches the setting to manual.
                mSettings.setInt(UserSettingKey.FOCUS_RANGE, position);
                mSettings.set(FocusRange.MF);
            }
        };
        return view;
    }

    /**
     * Installs D-pad handling on the three sliders. On each slider, UP/DOWN step toward the
     * minimum/maximum or run there continuously, and LEFT/RIGHT walk focus slider → 1st marker →
     * 2nd marker → 1st pull button.
     */
    private void setOnKeyListener() {

        mFocusSeekBar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        // UP heads toward getMin, the same direction as the far button. A long
                        // press starts a continuous run; a plain press requests one adjustment.
                        // Both receive the current progress, the bound, the capture fps and the
                        // key increment.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            cancelTouchFocus();
                            if (event.isLongPress()) {
                                mFocusMovingController.startMicroAdjustment(
                                        mFocusSeekBar.getProgress(),
                                        mFocusSeekBar.getMin(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mFocusSeekBar.getKeyProgressIncrement(),
                                        mFocusMovingControlListener);
                            } else {
                                mFocusMovingController.requestMicroAdjustment(
                                        mFocusSeekBar.getProgress(),
                                        mFocusSeekBar.getMin(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mFocusSeekBar.getKeyProgressIncrement(),
                                        mFocusMovingControlListener);
                            }
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            // Releasing the key cancels whatever movement the press started.
                            mFocusMovingController.cancel();
                            return true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        // DOWN heads toward getMax, the same direction as the near button, and
                        // otherwise mirrors the UP branch.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            cancelTouchFocus();
                            if (event.isLongPress()) {
                                mFocusMovingController.startMicroAdjustment(
                                        mFocusSeekBar.getProgress(),
                                        mFocusSeekBar.getMax(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mFocusSeekBar.getKeyProgressIncrement(),
                                        mFocusMovingControlListener);
                            } else {
                                mFocusMovingController.requestMicroAdjustment(
                                        mFocusSeekBar.getProgress(),
                                        mFocusSeekBar.getMax(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mFocusSeekBar.getKeyProgressIncrement(),
                                        mFocusMovingControlListener);
                            }
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mFocusMovingController.cancel();
                            return true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        // LEFT is consumed on both actions, so focus cannot leave the main slider
                        // to the left.
                        if (event.getAction() == KeyEvent.ACTION_DOWN
                                || event.getAction() == KeyEvent.ACTION_UP) {
                            return true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        // DOWN is consumed and focus moves only on UP, so one key press moves
                        // focus once. The 1st marker is skipped when markers are hidden.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (mLabelSeekBar1st.getVisibility() == View.VISIBLE) {
                                mLabelSeekBar1st.requestFocus();
                            } else {
                                mFocusButtonFar.requestFocus();
                            }
                            return true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Other keys and actions are left to the default handling.
                return false;
            }
        });

        mLabelSeekBar1st.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A new listener is built on every key event. It moves the 1st marker and its
                // pointer and saves the position to CinemaSettings, but leaves FOCUS_RANGE
                // untouched.
                FocusMovingController.FocusMovingControlListener
                        focusMovingControlListener
                        = new FocusMovingController.FocusMovingControlListener() {
                    @Override
                    public void onFocusMoved(int position) {
                        if (mLabelSeekBar1st == null || mLabelPointerSeekBar1st == null
                                || mSettings == null) {
                            return;
                        }
                        mLabelSeekBar1st.setProgress(position);
                        mLabelPointerSeekBar1st.setProgress(position);
                        setFocusLabelPosition1st(position);
                    }
                };
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            cancelTouchFocus();
                            // Cancels any running pull or adjustment, then calls setSnapProgress
                            // with the current focus position before the marker's progress is read
                            // as the start point.
                            mFocusMovingController.cancel();
                            mLabelSeekBar1st.setSnapProgress(mFocusSeekBar.getProgress());
                            if (event.isLongPress()) {
                                mFocusMovingController.startMicroAdjustment(
                                        mLabelSeekBar1st.getProgress(),
                                        mLabelSeekBar1st.getMin(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mLabelSeekBar1st.getKeyProgressIncrement(),
                                        focusMovingControlListener);
                            } else {
                                mFocusMovingController.requestMicroAdjustment(
                                        mLabelSeekBar1st.getProgress(),
                                        mLabelSeekBar1st.getMin(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mLabelSeekBar1st.getKeyProgressIncrement(),
                                        focusMovingControlListener);
                            }
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mFocusMovingController.cancel();
                            return true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            cancelTouchFocus();
                            mFocusMovingController.cancel();
                            mLabelSeekBar1st.setSnapProgress(mFocusSeekBar.getProgress());
                            if (event.isLongPress()) {
                                mFocusMovingController.startMicroAdjustment(
                                        mLabelSeekBar1st.getProgress(),
                                        mLabelSeekBar1st.getMax(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mLabelSeekBar1st.getKeyProgressIncrement(),
                                        focusMovingControlListener);
                            } else {
                                mFocusMovingController.requestMicroAdjustment(
                                        mLabelSeekBar1st.getProgress(),
                                        mLabelSeekBar1st.getMax(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mLabelSeekBar1st.getKeyProgressIncrement(),
                                        focusMovingControlListener);
                            }
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mFocusMovingController.cancel();
                            return true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        // LEFT returns to the main focus slider and RIGHT continues to the 2nd
                        // marker, both on key release.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mFocusSeekBar.requestFocus();
                            return true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mLabelSeekBar2nd.requestFocus();
                            return true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });

        mLabelSeekBar2nd.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same as the 1st marker handler, but it moves and saves the 2nd marker.
                FocusMovingController.FocusMovingControlListener
                        focusMovingControlListener
                        = new FocusMovingController.FocusMovingControlListener() {
                    @Override
                    public void onFocusMoved(int position) {
                        if (mLabelSeekBar2nd == null || mLabelPointerSeekBar2nd == null
                                || mSettings == null) {
                            return;
                        }
                        mLabelSeekBar2nd.setProgress(position);
                        mLabelPointerSeekBar2nd.setProgress(position);
                        setFocusLabelPosition2nd(position);
                    }
                };
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            cancelTouchFocus();
                            mFocusMovingController.cancel();
                            mLabelSeekBar2nd.setSnapProgress(mFocusSeekBar.getProgress());
                            if (event.isLongPress()) {
                                mFocusMovingController.startMicroAdjustment(
                                        mLabelSeekBar2nd.getProgress(),
                                        mLabelSeekBar2nd.getMin(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mLabelSeekBar2nd.getKeyProgressIncrement(),
                                        focusMovingControlListener);
                            } else {
                                mFocusMovingController.requestMicroAdjustment(
                                        mLabelSeekBar2nd.getProgress(),
                                        mLabelSeekBar2nd.getMin(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mLabelSeekBar2nd.getKeyProgressIncrement(),
                                        focusMovingControlListener);
                            }
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mFocusMovingController.cancel();
                            return true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            cancelTouchFocus();
                            mFocusMovingController.cancel();
                            mLabelSeekBar2nd.setSnapProgress(mFocusSeekBar.getProgress());
                            if (event.isLongPress()) {
                                mFocusMovingController.startMicroAdjustment(
                                        mLabelSeekBar2nd.getProgress(),
                                        mLabelSeekBar2nd.getMax(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mLabelSeekBar2nd.getKeyProgressIncrement(),
                                        focusMovingControlListener);
                            } else {
                                mFocusMovingController.requestMicroAdjustment(
                                        mLabelSeekBar2nd.getProgress(),
                                        mLabelSeekBar2nd.getMax(),
                                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                                .getCaptureFpsIntValue(),
                                        mLabelSeekBar2nd.getKeyProgressIncrement(),
                                        focusMovingControlListener);
                            }
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mFocusMovingController.cancel();
                            return true;
                        }
                        break;
                    }
                    // LEFT goes back to the 1st marker and RIGHT to the 1st pull button, both on
                    // key release.
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mLabelSeekBar1st.requestFocus();
                            return true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mPullFocusButton1st.requestFocus();
                            return true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Sets explicit D-pad targets for the pull, far/near, settings, mode and OK buttons; a view
     * that names itself blocks that direction. Targets that may be hidden are checked against
     * their current visibility, so this must rerun after visibility changes, which changeDisplay
     * does.
     */
    private void setNextFocus() {
        mPullFocusButton1st.setNextFocusUpId(mPullFocusButton1st.getId());
        mPullFocusButton1st.setNextFocusDownId(mPullFocusButton2nd.getId());
        mPullFocusButton1st.setNextFocusLeftId(mLabelSeekBar2nd.getId());
        mPullFocusButton1st.setNextFocusRightId(mPullFocusButton1st.getId());

        mPullFocusButton2nd.setNextFocusUpId(mPullFocusButton1st.getId());
        mPullFocusButton2nd.setNextFocusDownId(mFocusButtonFar.getId());
        mPullFocusButton2nd.setNextFocusLeftId(mLabelSeekBar2nd.getId());
        mPullFocusButton2nd.setNextFocusRightId(mPullFocusButton2nd.getId());

        mFocusButtonFar.setNextFocusDownId(mFocusButtonNear.getId());
        mFocusButtonFar.setNextFocusRightId(mFocusButtonFar.getId());
        // With the pull buttons hidden, UP from the far button stays put instead of aiming at an
        // invisible view.
        if (mPullFocusButton2nd.getVisibility() == View.VISIBLE) {

            mFocusButtonFar.setNextFocusUpId(mPullFocusButton2nd.getId());
        } else {

            mFocusButtonFar.setNextFocusUpId(mFocusButtonFar.getId());
        }
        // LEFT goes to the 2nd marker when markers are shown, otherwise straight to the main
        // slider.
        if (mLabelSeekBar2nd.getVisibility() == View.VISIBLE) {

            mFocusButtonFar.setNextFocusLeftId(mLabelSeekBar2nd.getId());
        } else {
            mFocusButtonFar.setNextFocusLeftId(mFocusSeekBar.getId());
        }

        mFocusButtonNear.setNextFocusUpId(mFocusButtonFar.getId());
        mFocusButtonNear.setNextFocusDownId(mSettingButton.getId());
        mFocusButtonNear.setNextFocusRightId(mFocusButtonNear.getId());
        if (mLabelSeekBar2nd.getVisibility() == View.VISIBLE) {

            mFocusButtonNear.setNextFocusLeftId(mLabelSeekBar2nd.getId());
        } else {

            mFocusButtonNear.setNextFocusLeftId(mFocusSeekBar.getId());
        }

        // The settings button starts the bottom row: UP to the near button, RIGHT to the mode
        // toggle, DOWN and LEFT blocked.
        mSettingButton.setNextFocusUpId(mFocusButtonNear.getId());
        mSettingButton.setNextFocusDownId(mSettingButton.getId());
        mSettingButton.setNextFocusRightId(mFocusModeButton.getId());
        mSettingButton.setNextFocusLeftId(mSettingButton.getId());

        mFocusModeButton.setNextFocusDownId(mFocusModeButton.getId());
        mFocusModeButton.setNextFocusRightId(mOkButton.getId());
        // In AF the near button is INVISIBLE, so UP from the mode toggle is blocked.
        if (mFocusButtonNear.getVisibility() == View.VISIBLE) {

            mFocusModeButton.setNextFocusUpId(mFocusButtonNear.getId());
        } else {

            mFocusModeButton.setNextFocusUpId(mFocusModeButton.getId());
        }
        // LEFT from the mode toggle reaches the settings button only while it is visible; in AF it
        // stays on the toggle.
        if (mSettingButton.getVisibility() == View.VISIBLE) {

            mFocusModeButton.setNextFocusLeftId(mSettingButton.getId());
        } else {

            mFocusModeButton.setNextFocusLeftId(mFocusModeButton.getId());
        }

        // OK ends the bottom row: LEFT returns to the mode toggle, and UP reaches the near button
        // only while that button is visible.
        mOkButton.setNextFocusDownId(mOkButton.getId());
        mOkButton.setNextFocusLeftId(mFocusModeButton.getId());
        mOkButton.setNextFocusRightId(mOkButton.getId());
        if (mFocusButtonNear.getVisibility() == View.VISIBLE) {

            mOkButton.setNextFocusUpId(mFocusButtonNear.getId());
        } else {

            mOkButton.setNextFocusUpId(mOkButton.getId());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mSettings becomes available here, after onCreateView. Closures created there read it
        // only when they are invoked later.
        mSettings = mCameraAccessor.getUserSettings();
    }

    @Override
    public void onStart() {
        super.onStart();

        // All three registrations are active only while the dialog is started, and onStop removes
        // each one.
        mCameraAccessor.registerSettingValueChangedListener(mSettingListener);

        mCameraAccessor.registerFocusInfoCallback(mFocusInfoCallback);

        CinemaSettings.getInstance().registerCinemaSettingChangedListener(
                mCinemaSettingChangedListener, mHandler);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initial values are reloaded on every resume, so onCloseDialog compares against the state
        // at the latest resume.
        loadSettings();

        // Listeners are bound again on every resume; setOnClickListener and
        // setOnSeekBarChangeListener replace the previous ones.
        bindListeners();
    }

    @Override
    public void onPause() {
        // Cancels first so a movement still running does not change FOCUS_RANGE after the commit.
        mFocusMovingController.cancel();

        mSettings.commit();
        // In MF, any pending touch focus is cleared and MF is set again before the base pauses.
        if (mSettings.get(UserSettingKey.FOCUS_RANGE) == FocusRange.MF) {
            cancelTouchFocus();
            mSettings.set(FocusRange.MF);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: after this, setting, focus-info and cinema-setting events no longer
        // reach this dialog's views.
        mCameraAccessor.unregisterSettingValueChangedListener(mSettingListener);

        mCameraAccessor.unregisterFocusInfoCallback(mFocusInfoCallback);

        CinemaSettings.getInstance().unregisterCinemaSettingChangedListener(
                mCinemaSettingChangedListener);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The focus-info and setting listeners were already removed in onStop. The controller
        // listeners and the cinema listener check for null and stop once this is cleared.
        mSettings = null;
        if (getFragmentManager() != null) {
            getFragmentManager()
                    .unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);
        }
        super.onDestroyView();
    }

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching, so the base dialog decides where the layout goes.
        return inflater.inflate(R.layout.dialog_focus_setting, container, false);
    }

    @Override
    protected void onCloseDialog() {

        // Reports the mode and position captured at the latest resume against the current ones, as
        // a set action from the menu, before the base closes the dialog.
        ResearchUtil.getInstance().setFocusRange(mInitialFocusRange,
                mSettings.get(UserSettingKey.FOCUS_RANGE),
                mInitialFocusRangeValue,
                mSettings.getInt(UserSettingKey.FOCUS_RANGE),
                Event.ChangeSettingAction.SET,
                Event.ChangeLocation.MENU);
        super.onCloseDialog();
    }

    @Override
    protected boolean onClickBack() {
        return super.onClickBack();
    }

    @Override
    protected int getPositiveButtonId() {
        return R.string.cinema_rec_dialog_button_ok_txt;
    }

    @Override
    protected void requestFocus() {
        // In MF the focus slider gets focus. In AF changeDisplay has disabled the slider, so the
        // mode toggle gets focus instead. Setting focusable-in-touch-mode lets requestFocus
        // succeed in touch mode too.
        if (mSettings.get(UserSettingKey.FOCUS_RANGE) == FocusRange.MF) {
            mFocusSeekBar.setFocusableInTouchMode(true);
            mFocusSeekBar.requestFocus();
        } else {
            mFocusModeButton.setFocusableInTouchMode(true);
            mFocusModeButton.requestFocus();
        }
    }

    /**
     * Attaches click, press and seek listeners to every interactive control. Each
     * movement-starting handler first calls cancelTouchFocus or cancels the controller.
     */
    private void bindListeners() {
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFocusMovingController.cancel();
                // Stops movement before opening the detail dialog. When that dialog detaches,
                // mFragmentLifecycleCallbacks moves focus back into this one.
                showDialog(new FocusDetailSettingDialog(), "setting_dialog", REQUEST_ID);

            }
        });

        mFocusModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFocusMovingController.cancel();
                // The label names the mode the button switches to: after changing to MF it reads
                // auto focus, and after AF it reads manual focus. Layout changes are left to
                // mSettingListener, which reacts to FOCUS_RANGE values.
                if (mSettings.get(UserSettingKey.FOCUS_RANGE) == FocusRange.AF) {
                    mSettings.set(FocusRange.MF);
                    mFocusModeButton.setText(R.string.cinema_rec_auto_focus_txt);
                } else {
                    mSettings.set(FocusRange.AF);
                    mFocusModeButton.setText(R.string.cinema_rec_manual_focus_txt);
                }
            }
        });

        // Marker sliders only place markers. While dragging, progress is mirrored to the pointer
        // bar; the position is saved to CinemaSettings only when the drag ends.
        mLabelSeekBar1st.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the marker stops any running movement and calls setSnapProgress with
                // the current focus position.
                mFocusMovingController.cancel();
                mLabelSeekBar1st.setSnapProgress(mFocusSeekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);

                mLabelPointerSeekBar1st.setProgress(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mLabelPointerSeekBar1st.setProgress(seekBar.getProgress());
                setFocusLabelPosition1st(seekBar.getProgress());
            }
        });

        // Same handling as the 1st marker, using the 2nd marker's pointer and saved position.
        mLabelSeekBar2nd.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mFocusMovingController.cancel();
                mLabelSeekBar2nd.setSnapProgress(mFocusSeekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);

                mLabelPointerSeekBar2nd.setProgress(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mLabelPointerSeekBar2nd.setProgress(seekBar.getProgress());
                setFocusLabelPosition2nd(seekBar.getProgress());
            }
        });

        // Pulls focus from the current slider position to the saved 1st marker at the configured
        // speed and capture fps. Positions come back through mFocusMovingControlListener, so the
        // slider follows and the mode becomes MF. For example, with the slider at 600 and the
        // marker at 250, the run starts at 600 with 250 as its target.
        mPullFocusButton1st.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTouchFocus();
                mFocusMovingController.startMoveFocus(
                        mFocusSeekBar.getProgress(),
                        getFocusLabelPosition1st(),
                        getFocusSpeed(),
                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                .getCaptureFpsIntValue(),
                        mFocusMovingControlListener);
                // Logs the pull to the research data as POS_A; the 2nd button logs POS_B.
                ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.POS_A);
            }
        });

        mPullFocusButton2nd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTouchFocus();
                mFocusMovingController.startMoveFocus(
                        mFocusSeekBar.getProgress(),
                        getFocusLabelPosition2nd(),
                        getFocusSpeed(),
                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                .getCaptureFpsIntValue(),
                        mFocusMovingControlListener);
                ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.POS_B);
            }
        });

        // Holding far starts a continuous run toward the slider minimum, and releasing cancels it;
        // a short click requests a single adjustment. These calls use the overload without a key
        // increment.
        mFocusButtonFar.setOnPressButtonEventListener(new PressButton.OnPressButtonEventListener() {
            @Override
            public void onPress(View button, boolean pressed) {
                cancelTouchFocus();
                if (pressed) {
                    mFocusMovingController.startMicroAdjustment(
                            mFocusSeekBar.getProgress(),
                            mFocusSeekBar.getMin(),
                            ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                    .getCaptureFpsIntValue(),
                            mFocusMovingControlListener);
                    // The research event tells key-driven holds, flagged by consumeKeyManualFocus,
                    // apart from touch presses.
                    if (mIsFocusingByVolumeKey) {
                        ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.VOL_PLUS);
                    } else {
                        ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.UP);
                    }
                } else {
                    mFocusMovingController.cancel();
                }
            }

            @Override
            public void onClick(View button) {
                cancelTouchFocus();
                mFocusMovingController.requestMicroAdjustment(
                        mFocusSeekBar.getProgress(),
                        mFocusSeekBar.getMin(),
                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                .getCaptureFpsIntValue(),
                        mFocusMovingControlListener);
            }
        });

        // Near mirrors far but heads toward the slider maximum and reports VOL_MINUS or DOWN.
        mFocusButtonNear.setOnPressButtonEventListener(new PressButton.OnPressButtonEventListener() {
            @Override
            public void onPress(View button, boolean pressed) {
                cancelTouchFocus();
                if (pressed) {
                    mFocusMovingController.startMicroAdjustment(
                            mFocusSeekBar.getProgress(),
                            mFocusSeekBar.getMax(),
                            ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                    .getCaptureFpsIntValue(),
                            mFocusMovingControlListener);
                    if (mIsFocusingByVolumeKey) {
                        ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.VOL_MINUS);
                    } else {
                        ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.DOWN);
                    }
                } else {
                    mFocusMovingController.cancel();
                }
            }

            @Override
            public void onClick(View button) {
                cancelTouchFocus();
                mFocusMovingController.requestMicroAdjustment(
                        mFocusSeekBar.getProgress(),
                        mFocusSeekBar.getMax(),
                        ((CaptureFps) mSettings.get(UserSettingKey.CAPTURE_FPS))
                                .getCaptureFpsIntValue(),
                        mFocusMovingControlListener);
            }
        });

        // Writes each user-made progress to FOCUS_RANGE and sets MF. Programmatic setProgress
        // calls, from the controller listener or the focus-info callback, arrive with fromUser
        // false and are not written back here.
        mFocusSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cancelTouchFocus();
                mFocusMovingController.cancel();
                // Stores the thumb's position as soon as a touch starts, then switches AF to MF
                // only when needed, so manual focus starts from where the thumb was.
                mSettings.setInt(UserSettingKey.FOCUS_RANGE, seekBar.getProgress());
                if (mSettings.get(UserSettingKey.FOCUS_RANGE) == FocusRange.AF) {
                    mSettings.set(FocusRange.MF);
                }
                ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.CENTER);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mSettings.setInt(UserSettingKey.FOCUS_RANGE, progress);
                    mSettings.set(FocusRange.MF);
                }
            }
        });
    }

    /**
     * Clears the camera's focus request and removes the touch marker in the touch area. Every
     * manual movement calls it first, so a manual change replaces any touch-focus point.
     */
    private void cancelTouchFocus() {
        if (CamLog.DEBUG) {
            CamLog.d("cancel touch focus");
        }
        mCameraAccessor.requestClearFocus();
        View contentView = getView();
        if (contentView != null) {
            TouchAutoFocusView touchFocusView =
                    (TouchAutoFocusView) contentView.findViewById(R.id.touch_focus_area);
            touchFocusView.removeChild();
        }
    }

    /**
     * Snapshots mode and position for the research report, then applies them to the views.
     */
    private void loadSettings() {
        mInitialFocusRange = mSettings.get(UserSettingKey.FOCUS_RANGE);

        mInitialFocusRangeValue = mSettings.getInt(UserSettingKey.FOCUS_RANGE);

        bindInitialSettings();
    }

    /**
     * Updates visibility, the toggle label, slider ranges and positions, and touch focus from the
     * values just loaded.
     */
    private void bindInitialSettings() {
        changeDisplay(mInitialFocusRange);
        if (mSettings.get(UserSettingKey.FOCUS_RANGE) == FocusRange.AF) {
            mFocusModeButton.setText(R.string.cinema_rec_manual_focus_txt);
        } else {
            mFocusModeButton.setText(R.string.cinema_rec_auto_focus_txt);
        }

        // All five bars share the 0–999 scale, so marker and focus positions compare directly: a
        // marker at 250 is the target value passed to startMoveFocus. setMax comes before
        // setProgress so a stored value such as 800 is not clamped by a smaller layout maximum.
        mFocusSeekBar.setMax(999);
        mFocusSeekBar.setProgress(mInitialFocusRangeValue);

        mLabelSeekBar1st.setMax(999);
        mLabelSeekBar1st.setProgress(getFocusLabelPosition1st());

        mLabelPointerSeekBar1st.setMax(999);
        mLabelPointerSeekBar1st.setProgress(getFocusLabelPosition1st());

        mLabelSeekBar2nd.setMax(999);
        mLabelSeekBar2nd.setProgress(getFocusLabelPosition2nd());

        mLabelPointerSeekBar2nd.setMax(999);
        mLabelPointerSeekBar2nd.setProgress(getFocusLabelPosition2nd());

        // Uses the mode from loadSettings; it came from the same settings read as the check above.
        setTouchFocus(mInitialFocusRange);
    }

    /**
     * AF hides the touch area; any other mode shows it and installs the touch callback.
     */
    private void setTouchFocus(UserSettingValue focusValue) {
        if (focusValue == FocusRange.AF) {
            disableTouchFocus();
        } else {
            enableTouchFocus();
        }

    }

    private void enableTouchFocus() {
        View contentView = getView();
        if (contentView == null) {
            return;
        }
        TouchAutoFocusView touchFocusView =
                (TouchAutoFocusView) contentView.findViewById(R.id.touch_focus_area);
        touchFocusView.setVisibility(View.VISIBLE);
        touchFocusView.setCallback(null);
        // A touch cancels manual movement, clears the old focus, forces touch-focus mode and sends
        // the touched rectangle. mFocusInfoCallback later copies a reported in-range position into
        // the slider.
        touchFocusView.setCallback(new TouchAutoFocusView.PreviewTouchListener() {
            @Override
            public void onTouch(Rect rect) {
                if (CamLog.DEBUG) {
                    CamLog.d("start touch focus");
                }
                mFocusMovingController.cancel();
                mCameraAccessor.requestClearFocus();
                mCameraAccessor.requestForceTouchFocusMode();
                mCameraAccessor.requestNotifyTouchedPosition(rect);
            }
        });
    }

    private void disableTouchFocus() {
        View contentView = getView();
        if (contentView == null) {
            return;
        }
        TouchAutoFocusView touchFocusView =
                (TouchAutoFocusView) contentView.findViewById(R.id.touch_focus_area);
        touchFocusView.setVisibility(View.GONE);
        // When hidden, the drawn marker and the callback are removed too, so a hidden area cannot
        // start touch focus.
        touchFocusView.removeChild();
        touchFocusView.setCallback(null);
    }

    /**
     * In AF the manual controls become INVISIBLE rather than GONE, so their space stays in the
     * layout, and the slider stays visible but disabled. Markers appear only in MF with the marker
     * setting on. For example, MF with markers off shows far, near and settings but hides all six
     * marker views. setNextFocus then rebuilds the chain for these visibilities.
     */
    private void changeDisplay(UserSettingValue mode) {
        boolean visible = (mode != FocusRange.AF);
        int drawingVisibility;
        if (visible) {
            drawingVisibility = View.VISIBLE;
        } else {

            drawingVisibility = View.INVISIBLE;
        }
        mFocusSeekBar.setEnabled(visible);
        mFocusButtonFar.setVisibility(drawingVisibility);
        mFocusButtonNear.setVisibility(drawingVisibility);
        mSettingButton.setVisibility(drawingVisibility);
        int focusLabelVisibility = (visible && getFocusLabelEnabled()) ?
                View.VISIBLE : View.INVISIBLE;
        mLabelSeekBar1st.setVisibility(focusLabelVisibility);
        mLabelPointerSeekBar1st.setVisibility(focusLabelVisibility);
        mPullFocusButton1st.setVisibility(focusLabelVisibility);
        mLabelSeekBar2nd.setVisibility(focusLabelVisibility);
        mLabelPointerSeekBar2nd.setVisibility(focusLabelVisibility);
        mPullFocusButton2nd.setVisibility(focusLabelVisibility);

        setNextFocus();
    }

    /**
     * Marker visibility flag from CinemaSettings, checked in changeDisplay.
     */
    private boolean getFocusLabelEnabled() {
        return CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED);
    }

    /**
     * Saved 1st marker position on the 0–999 scale. It seeds both 1st bars and is the pull target
     * for the 1st button.
     */
    private int getFocusLabelPosition1st() {
        return CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_1ST);
    }

    private int getFocusLabelPosition2nd() {
        return CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_2ND);
    }

    /**
     * Converts the saved pull-speed setting into the float passed to startMoveFocus.
     */
    private float getFocusSpeed() {
        return CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED).getFocusSpeedValue();
    }

    /**
     * Saves a marker position. It is called when a drag ends or when a D-pad movement reports a
     * position.
     */
    private void setFocusLabelPosition1st(int progress) {
        CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_1ST,
                progress);
    }

    private void setFocusLabelPosition2nd(int progress) {
        CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_2ND,
                progress);
    }

    /**
     * Maps translated manual-focus keys onto the far/near buttons by toggling their pressed state.
     * In AF the key is consumed and nothing happens. Only the first ACTION_DOWN (repeat count 0)
     * presses a button; later repeats are ignored, and any other action releases it and clears the
     * volume-key flag.
     */
    private boolean consumeKeyManualFocus(
            KeyEventTranslator.TranslatedKeyCode code, KeyEvent event) {
        if (mSettings.get(UserSettingKey.FOCUS_RANGE) == FocusRange.AF) {

            return true;
        }
        PressButton pressButton;
        switch (code) {
            case MANUAL_FOCUS_UP:
                pressButton = mFocusButtonFar;
                break;
            case MANUAL_FOCUS_DOWN:
            // The default case shares the near branch; onKeyEvent passes only the two manual-focus
            // codes here.
            default:
                pressButton = mFocusButtonNear;
                break;
        }
        // The buttons are null when no view was created, and then the key is consumed without
        // effect.
        if (pressButton != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    mIsFocusingByVolumeKey = true;
                    pressButton.setPressed(true);
                }
            } else {
                mIsFocusingByVolumeKey = false;
                pressButton.setPressed(false);
            }
        }
        return true;
    }

    @Override
    protected boolean onKeyEvent(KeyEventTranslator.TranslatedKeyCode keyCode, KeyEvent keyEvent) {
        // Manual-focus keys are always consumed here. All other keys go to the base dialog.
        if (keyCode == KeyEventTranslator.TranslatedKeyCode.MANUAL_FOCUS_UP
                || keyCode == KeyEventTranslator.TranslatedKeyCode.MANUAL_FOCUS_DOWN) {
            return consumeKeyManualFocus(keyCode, keyEvent);
        }
        return super.onKeyEvent(keyCode, keyEvent);
    }

    @Override
    protected View getInitialFocusView() {
        // The main slider is the dialog's first focus target, whatever the mode.
        return mFocusSeekBar;
    }

    /**
     * Acts only while the mode is MF. A focus that is set and in range updates FOCUS_RANGE and the
     * slider. Every MF report sets MF again and shows the lock image only when isFocusSet is true.
     */
    private CameraAccessor.FocusInfoCallback mFocusInfoCallback
            = new CameraAccessor.FocusInfoCallback() {
        @Override
        public void onFocusRangeChanged(int focusRange, boolean isFocusSet) {

            if (mSettings.get(UserSettingKey.FOCUS_RANGE) == FocusRange.MF) {

                if (isFocusSet
                        && FocusRange.isInRange(focusRange)) {

                    mSettings.setInt(UserSettingKey.FOCUS_RANGE, focusRange);

                    mFocusSeekBar.setProgress(focusRange);
                }

                mSettings.set(FocusRange.MF);

                setLockFocusImage(isFocusSet);
                if (CamLog.DEBUG) {
                    CamLog.d("finish touch focus");
                }
            }
        }

        // Does nothing once the view is gone, because the touch area cannot be found then.
        private void setLockFocusImage(boolean visible) {
            View contentView = getView();
            if (contentView == null) {
                return;
            }
            TouchAutoFocusView touchFocusView =
                    (TouchAutoFocusView) contentView.findViewById(R.id.touch_focus_area);
            touchFocusView.setLockFocusImage(visible);

        }
    };

    /**
     * When the detail dialog detaches, focus goes to the slider in touch mode, or else to the
     * settings button that opened that dialog.
     */
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks
            = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDetached(FragmentManager fm, Fragment f) {
            super.onFragmentDetached(fm, f);

            if (f instanceof FocusDetailSettingDialog) {
                View contentView = getView();
                if (contentView == null) {
                    return;
                }
                if (contentView.isInTouchMode()) {
                    if (mFocusSeekBar != null) {
                        mFocusSeekBar.requestFocus();
                    }
                } else {
                    if (mSettingButton != null) {
                        mSettingButton.requestFocus();
                    }
                }

            }
        }
    };

    /**
     * A FOCUS_RANGE change switches touch focus and redraws the controls for the new mode; other
     * keys are ignored.
     */
    private CameraAccessor.SettingValueChangedListener mSettingListener
            = new CameraAccessor.SettingValueChangedListener() {
        @Override
        public void onSettingChanged(UserSettingValue value) {
            if (value.getKey() == UserSettingKey.FOCUS_RANGE) {
                setTouchFocus(value);

                changeDisplay(value);
            }
        }
    };

    /**
     * Only the marker-enabled flag matters here. The display is redrawn for the current mode,
     * which is skipped once mSettings has been cleared.
     */
    private CinemaSettings.CinemaSettingChangedListener
            mCinemaSettingChangedListener
            = new CinemaSettings.CinemaSettingChangedListener() {
        @Override
        public <T> void onSettingChanged(CinemaSettingKeys.Key<T> key, T value) {
            if (key == CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED) {
                if (mSettings != null) {
                    changeDisplay(mSettings.get(UserSettingKey.FOCUS_RANGE));
                }
            }
        }
    };

    /**
     * Empty callbacks, so the anonymous listeners in bindListeners override only what they need.
     */
    private static class OnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
