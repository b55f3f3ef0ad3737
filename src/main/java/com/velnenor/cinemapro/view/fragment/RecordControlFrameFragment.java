/*
 * Hosts the on-screen record button and turns touches, clicks and translated hardware keys into
 * PRESSED, RELEASED and CANCELED notifications to the activity, but only when the activity
 * implements CameraAccessor. Recording callbacks from the activity swap the button's image and
 * accessibility text. A BaseDialog attaching makes the button unclickable until it detaches. The
 * record-button-position setting decides where the button sits. Listeners registered in
 * onCreateView are removed in onDestroyView, and the static listener holders drop their fragment
 * reference there, so late callbacks do nothing.
 */
package com.velnenor.cinemapro.view.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.KeyEventNotifier;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.parameters.RecordButtonPosition;
import com.velnenor.cinemapro.util.AccessibilityUtil;
import com.velnenor.cinemapro.view.settingdialog.BaseDialog;

import kotlin.Unit;

/**
 * Fragment that displays record control frame.
 */
public class RecordControlFrameFragment extends Fragment {

    /**
     * Enumerates record button states.
     */
    public enum RecordButtonState {
        /**
         * Record button pressed
         */
        PRESSED,

        /**
         * Record button released
         */
        RELEASED,

        /**
         * Record button pressed but canceled
         */
        CANCELED,
    }

    /**
     * Set only when the host activity implements CameraAccessor; every handle* method checks it
     * for null before notifying.
     */
    private CameraAccessor mCameraAccessor;

    private KeyEventNotifier mKeyEventNotifier;

    /**
     * Passed along with the setting listener at registration; updateLayout touches views, so it is
     * bound to the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Static holders that reach the fragment only through setFragment, so clearing that reference
     * in onDestroyView turns late callbacks into no-ops.
     */
    private final RecordControlFrameFragment.RecordingEventListenerImpl mRecordingEventListener =
            new RecordControlFrameFragment.RecordingEventListenerImpl();

    private final RecordControlFrameFragment.KeyEventListenerImpl mKeyEventListener =
            new RecordControlFrameFragment.KeyEventListenerImpl();

    private final RecordControlFrameFragment.CinemaSettingChangedListenerImpl
            mCinemaSettingChangedListener =
                new RecordControlFrameFragment.CinemaSettingChangedListenerImpl();

    /**
     * Starts as HOVER_ENTER and becomes VIEW_FOCUSED after the first send; onResume resets it so
     * the first focus after each resume is a hover-enter.
     */
    private int mFocusOnRecordButtonAccessibility = AccessibilityEvent.TYPE_VIEW_HOVER_ENTER;

    /**
     * Listener that is triggered by change of the accessibility touch exploration mode of the device.
     */
    private final AccessibilityManager.TouchExplorationStateChangeListener
            mTouchExplorationStateChangeListener =
                new AccessibilityManager.TouchExplorationStateChangeListener() {
                    @Override
                    public void onTouchExplorationStateChanged(boolean enabled) {
                        if (enabled) {
                            // Focus moves only when touch exploration turns on and no
                            // "setting_dialog" fragment is present.
                            if (!isDialogOpened()) {
                                focusOnRecordButton();
                            }
                        }
                    }
                };

    /**
     * touch listener for Rec button
     */
    private final View.OnTouchListener mRecordButtonTouchListener = new View.OnTouchListener() {
        // True from a down on the button until the gesture leaves it, ends or is cancelled, so an
        // up only clicks if the gesture never drifted out.
        boolean mIsTouched = false;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Trace: down, move out, move, up gives PRESSED, then CANCELED on each move outside
            // the button, then another CANCELED on the up, because mIsTouched is already false.
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    handleRecordButtonPressed(view);
                    mIsTouched = true;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    handleRecordButtonPressed(view);
                    mIsTouched = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // fall through
                case MotionEvent.ACTION_POINTER_UP:
                    // Both checks are needed: an up inside the button after leaving and returning
                    // still cancels instead of clicking.
                    if (isButtonContainPoint(motionEvent, view) && mIsTouched) {
                        // RELEASED is not sent here; performClick runs the click listener set in
                        // onCreateView, which reports it.
                        view.performClick();
                    } else {
                        handleRecordButtonCanceled(view);
                    }
                    mIsTouched = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isButtonContainPoint(motionEvent, view)) {
                        handleRecordButtonCanceled(view);
                        mIsTouched = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handleRecordButtonCanceled(view);
                    mIsTouched = false;
                    break;
                default:
                    break;
            }
            // Every event is consumed, so the view's own click detection never runs and clicks
            // come only from the performClick above.
            return true;
        }
    };

    /**
     * Generates a new fragment.
     *
     * @return fragment
     */
    public static RecordControlFrameFragment newInstance() {
        return new RecordControlFrameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_* attributes in the XML are not applied.
        View rootView = inflater.inflate(R.layout.fragment_record_control, null);
        updateLayout(rootView);
        FragmentActivity activity = getActivity();
        if (activity instanceof CameraAccessor) {
            mCameraAccessor = (CameraAccessor) activity;
            mRecordingEventListener.setFragment(this);
            mCameraAccessor.registerRecordingEventListener(mRecordingEventListener);
        }
        if (activity instanceof KeyEventNotifier) {
            mKeyEventNotifier = (KeyEventNotifier) activity;
            mKeyEventListener.setFragment(this);
            mKeyEventNotifier.registerKeyEventListener(mKeyEventListener);
        }
        // false means only fragments of this manager are watched, not their children; this is how
        // dialog attach and detach reach the button.
        if (getFragmentManager() != null) {
            getFragmentManager().registerFragmentLifecycleCallbacks(
                    mFragmentLifecycleCallbacks, false);
        }

        View recordButton = rootView.findViewById(R.id.button_video_rec);
        recordButton.setOnTouchListener(mRecordButtonTouchListener);
        // Reached from the touch listener's performClick and from accessibility clicks; it reports
        // RELEASED and records the software-button trigger.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRecordButtonReleased(view);
                ResearchUtil.getInstance().setCaptureTrigger(
                        Event.CaptureTrigger.SW_BUTTON.toString());
            }
        });

        CinemaSettings.getInstance().registerCinemaSettingChangedListener(
                mCinemaSettingChangedListener, mHandler);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the focus event type so the first TalkBack focus after resuming uses hover-enter.
        mFocusOnRecordButtonAccessibility = AccessibilityEvent.TYPE_VIEW_HOVER_ENTER;
        if (AccessibilityUtil.INSTANCE.isTalkBackEnabled()) {
            focusOnRecordButton();
        }
        AccessibilityUtil.INSTANCE.register(mTouchExplorationStateChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The button reverts to the start image on every pause, whatever the recording state.
        changeRecordButton(false);
        AccessibilityUtil.INSTANCE.unregister(mTouchExplorationStateChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CinemaSettings.getInstance().unregisterCinemaSettingChangedListener(
                mCinemaSettingChangedListener);
        // References are cleared before unregistering, so a callback already in flight finds no
        // fragment.
        mRecordingEventListener.setFragment(null);
        mKeyEventListener.setFragment(null);
        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterRecordingEventListener(mRecordingEventListener);
        }
        if (mKeyEventNotifier != null) {
            mKeyEventNotifier.unregisterKeyEventListener(mKeyEventListener);
            mKeyEventNotifier = null;
        }
        if (getFragmentManager() != null) {
            getFragmentManager().unregisterFragmentLifecycleCallbacks(
                    mFragmentLifecycleCallbacks);
        }
        // Cleared only after the unregister call above, which needs it.
        mCameraAccessor = null;
    }

    /**
     * updates layout to adjust rec button position
     * @param view view
     */
    private void updateLayout(View view) {
        if (view == null) {
            return;
        }

        View button = view.findViewById(R.id.button_video_rec);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();

        RecordButtonPosition position =
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION);

        final Resources resources = view.getResources();

        // LOWER pins the button bottom|end and UPPER top|end, each with its own dimension for both
        // the top and bottom margins; other values keep the current params. getDimension returns
        // pixels as a float, and the cast truncates, so 24.6 becomes 24.
        switch (position) {
            case LOWER:
                // Update Layout Gravity.
                params.gravity = Gravity.BOTTOM | Gravity.END;
                // Update margins.
                float marginLower = resources.getDimension(
                        R.dimen.cinema_pro_rec_frame_margin_vertical_for_rec_position_lower);
                params.topMargin = params.bottomMargin = (int) marginLower;
                break;
            case UPPER:
                // Update Layout Gravity.
                params.gravity = Gravity.TOP | Gravity.END;
                // Update margins.
                float marginUpper = resources.getDimension(
                        R.dimen.cinema_pro_rec_frame_margin_vertical_for_rec_position_upper);
                params.topMargin = params.bottomMargin = (int) marginUpper;
                break;
            default:
                break;
        }

        // Reassigning the params triggers a new layout pass even though the same object was
        // changed in place.
        button.setLayoutParams(params);
    }

    /**
     * handle rec button pressed
     * @param view view
     */
    private void handleRecordButtonPressed(View view) {
        if (view != null) {
            view.setPressed(true);
        }
        if (mCameraAccessor != null) {
            mCameraAccessor.notifyRecordButtonState(RecordButtonState.PRESSED);
        }
    }

    /**
     * handle rec button released
     * @param view view
     */
    private void handleRecordButtonReleased(View view) {
        if (view != null) {
            view.setPressed(false);
        }
        if (mCameraAccessor != null) {
            mCameraAccessor.notifyRecordButtonState(RecordButtonState.RELEASED);
        }
    }

    /**
     * handle rec button canceled
     * @param view view
     */
    private void handleRecordButtonCanceled(View view) {
        if (view != null) {
            view.setPressed(false);
        }
        if (mCameraAccessor != null) {
            mCameraAccessor.notifyRecordButtonState(RecordButtonState.CANCELED);
        }
    }

    /**
     * check whether the touch point lies within the visible area of the button
     * @param motionEvent motionEvent
     * @param view view
     */
    private boolean isButtonContainPoint(MotionEvent motionEvent, View view) {
        Rect rect = new Rect();
        // If no part of the view is visible, getGlobalVisibleRect is false and the point counts as
        // outside, which cancels the press.
        if (view.getGlobalVisibleRect(rect)) {
            // The pointer's raw coordinates are compared with the button's visible rectangle.
            return rect.contains((int) motionEvent.getRawX(),
                    (int) motionEvent.getRawY());
        }
        return false;
    }

    /**
     * Listener that is triggered by recording events.
     */
    private static class RecordingEventListenerImpl
            implements CameraAccessor.RecordingEventListener {
        private RecordControlFrameFragment mFragment;

        void setFragment(RecordControlFrameFragment fragment) {
            mFragment = fragment;
        }

        /**
         * Only start and stop update the research recording flag; failure and limit callbacks
         * update the button alone.
         */
        @Override
        public void onStartRecording() {
            if (mFragment != null) {
                mFragment.changeRecordButton(true);
            }
            ResearchUtil.getInstance().setIsRecording(true);
        }

        @Override
        public void onStopRecording() {
            if (mFragment != null) {
                mFragment.changeRecordButton(false);
            }
            ResearchUtil.getInstance().setIsRecording(false);
        }

        @Override
        public void onRecordingFailed() {
            if (mFragment != null) {
                mFragment.changeRecordButton(false);
            }
        }

        /**
         * Progress ticks are ignored.
         */
        @Override
        public void onRecordingProgressChanged(long recordTickMs) {
        }

        @Override
        public void onMaxDurationReached() {
            if (mFragment != null) {
                mFragment.changeRecordButton(false);
            }
        }

        @Override
        public void onMaxFileSizeReached() {
            if (mFragment != null) {
                mFragment.changeRecordButton(false);
            }
        }
    }

    private static class KeyEventListenerImpl implements KeyEventNotifier.KeyEventListener {
        private RecordControlFrameFragment mFragment;

        void setFragment(RecordControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public boolean onKeyEvent(KeyEventTranslator.TranslatedKeyCode keyCode, KeyEvent event) {
            // Without a fragment, false reports the key as unhandled.
            if (mFragment != null) {
                return mFragment.notifyKeyEvent(keyCode, event);
            }
            return false;
        }
    }

    /**
     * Listener that is triggered when cinema settings are changed.
     */
    private class CinemaSettingChangedListenerImpl
            implements CinemaSettings.CinemaSettingChangedListener {
        @Override
        public <T> void onSettingChanged(CinemaSettingKeys.Key<T> key, T value) {
            // Only the button-position key relays out; if the view is gone, getView is null and
            // updateLayout returns at once.
            if (key == CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION) {
                updateLayout(getView());
            }
        }
    }

    private void changeRecordButton(boolean isRecording) {
        View view = getView();
        if (view == null) {
            return;
        }
        ImageView recordButton = view.findViewById(R.id.button_video_rec);
        if (recordButton == null) {
            return;
        }
        // While recording, the button shows the stop image and stop description; otherwise it
        // shows the start ones.
        recordButton.setImageResource(isRecording
                        ? R.drawable.cine_rec_stop_rec_button : R.drawable.cine_rec_start_rec_button);
        recordButton.setContentDescription(isRecording
                ? getString(R.string.cinema_rec_accessibility_record_video_stop_button_txt)
                : getString(R.string.cinema_rec_accessibility_record_video_button_txt));
    }

    private void focusOnRecordButton() {
        View view = getView();
        if (view == null) {
            return;
        }
        final ImageView recordButton = view.findViewById(R.id.button_video_rec);
        // The callback sends the stored event type to the button, then downgrades HOVER_ENTER to
        // VIEW_FOCUSED so later sends in the same resume use VIEW_FOCUSED. It returns
        // Unit.INSTANCE because the callback is a Kotlin function type.
        AccessibilityUtil.INSTANCE.watchFocused(view.getRootView(), () -> {
            recordButton.sendAccessibilityEvent(mFocusOnRecordButtonAccessibility);
            if (mFocusOnRecordButtonAccessibility == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                mFocusOnRecordButtonAccessibility = AccessibilityEvent.TYPE_VIEW_FOCUSED;
            }
            return Unit.INSTANCE;
        });
    }

    private final FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentAttached(@NonNull FragmentManager fm,
                                               @NonNull Fragment f, @NonNull Context context) {
                    super.onFragmentAttached(fm, f, context);
                    // Any BaseDialog attaching makes the button unclickable, and detaching
                    // restores it; other fragments leave the button as it is.
                    if (f instanceof BaseDialog) {
                        View button = getRecordButton();
                        if (button != null) {
                            button.setClickable(false);
                        }
                    }
                }

                @Override
                public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    super.onFragmentDetached(fm, f);
                    if (f instanceof BaseDialog) {
                        View button = getRecordButton();
                        if (button != null) {
                            button.setClickable(true);
                        }
                    }
                }
            };

    private View getRecordButton() {
        View view = getView();
        if (view != null) {
            return view.findViewById(R.id.button_video_rec);
        }
        return null;
    }

    /**
     * BACK is consumed only on key up and only when canStopRecording is true, and then it sends a
     * PRESSED and RELEASED pair. Otherwise it returns false, leaving the key to normal back
     * handling.
     */
    private boolean consumeKeyBack(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            View button = getRecordButton();
            if (mCameraAccessor.canStopRecording()) {
                handleRecordButtonPressed(button);
                handleRecordButtonReleased(button);
                return true;
            }
        }
        return false;
    }

    /**
     * The RECORDING key is always consumed, but only its first down (repeat count 0) sends the
     * pair. Holding the key fires once, and its up is swallowed.
     */
    private boolean consumeKeyRecording(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            View button = getRecordButton();
            handleRecordButtonPressed(button);
            handleRecordButtonReleased(button);
        }
        return true;
    }

    /**
     * Same as the recording key, except that the button is looked up before the action is checked.
     */
    private boolean consumeKeyEnter(KeyEvent event) {
        View button = getRecordButton();
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            handleRecordButtonPressed(button);
            handleRecordButtonReleased(button);
        }
        return true;
    }

    /**
     * Keys other than BACK, RECORDING and ENTER are reported as unhandled.
     */
    private boolean notifyKeyEvent(KeyEventTranslator.TranslatedKeyCode keyCode, KeyEvent event) {
        switch (keyCode) {
            case BACK:
                return consumeKeyBack(event);
            case RECORDING:
                return consumeKeyRecording(event);
            case ENTER:
                return consumeKeyEnter(event);
            default:
                return false;
        }
    }

    private boolean isDialogOpened() {
        // A settings dialog is detected only by the "setting_dialog" tag in the activity's support
        // fragment manager.
        Fragment fragment = getActivity().getSupportFragmentManager()
                .findFragmentByTag("setting_dialog");
        return (fragment != null);
    }

}
