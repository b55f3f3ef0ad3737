/*
 * Tracks an activity's visible lifecycle so that at most one screen-change analytics event is sent
 * each time the screen becomes visible, and none when the activity is merely recreated for a
 * configuration change. The host activity forwards its lifecycle callbacks: onStart or onResume
 * arm mShouldSendIddEvent, and onPause or onStop disarm it. Which of the two pairs applies depends
 * on whether an overlay activity was started. onContentShown() sends an IddScreenEvent when the
 * flag is armed and a screen name is set. The screen name, the launch source and both flags
 * survive recreation through the saved-instance Bundle.
 */
package com.velnenor.album.cinema.idd.event;

import android.app.Activity;
import android.os.Bundle;

import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;

import java.lang.ref.WeakReference;

/**
 * Send screen event to IDD.
 */
public class IddScreenEventDelegate implements IddScreenEventManager {
    /**
     * The class-name prefix keeps these keys apart from other entries in the activity's Bundle.
     */
    private static final String KEY_PREFIX = IddScreenEventDelegate.class.getName() + ".";
    private static final String KEY_SCREEN_NAME = KEY_PREFIX + "screen_name";
    private static final String KEY_LAUNCHED_FROM = KEY_PREFIX + "launched_from";
    private static final String KEY_IS_CONFIG_CHANGE = KEY_PREFIX + "is_config_change";
    private static final String KEY_HAS_OVERLAY_ACTIVITY = KEY_PREFIX + "has_overlay_activity";
    /**
     * Returned by get() when the host has no delegate, so callers can invoke the manager methods
     * without null checks.
     */
    private static final IddScreenEventManager NULL_IMPL = new IddScreenEventManager() {
        @Override
        public void onContentShown(final Integer numberOfContents) {
            /* do nothing */
        }

        @Override
        public void setScreenName(final IddScreenName iddScreenName) {
            /* do nothing */
        }

        @Override
        public void setLaunchedFrom(final IddScreenName iddScreenName) {
            /* do nothing */
        }

        @Override
        public void onStartOverlayActivity() {
            /* do nothing */
        }
    };

    /**
     * Weak, so the delegate does not keep the activity alive; a cleared reference is treated as
     * not changing configurations.
     */
    private final WeakReference<Activity> mActivity;
    private IddScreenName mScreenName;
    private IddScreenName mLaunchedFrom;
    /**
     * Armed when the screen becomes visible; cleared once an event is sent or when the screen is
     * left.
     */
    private boolean mShouldSendIddEvent = false;
    /**
     * Taken from isChangingConfigurations() when state is saved and when the screen is left, and
     * restored in onCreate.
     */
    private boolean mIsConfigChange = false;
    /**
     * When set, visibility is tracked on resume and pause instead of on start and stop.
     */
    private boolean mHasOverlayActivity = false;

    /**
     * Creates an instance of this class.
     *
     * @param activity Host activity
     */
    public IddScreenEventDelegate(final Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Gets an instance off the activity implemented {@link Holder}.
     *
     * @param activity Host activity
     * @return An instance
     */
    public static IddScreenEventManager get(final Object activity) {
        final IddScreenEventDelegate iddScreenEventDelegate =
                activity instanceof Holder ? ((Holder) activity).getIddScreenEventDelegate() : null;
        // Returns NULL_IMPL both for objects that are not Holders and for Holders that return
        // null.
        return iddScreenEventDelegate == null ? NULL_IMPL : iddScreenEventDelegate;
    }

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    public void onCreate(final Bundle savedInstanceState) {
        // Only a recreated activity restores state; the restored flags decide whether the next
        // onStart or onResume arms a send.
        if (savedInstanceState != null) {
            mScreenName = (IddScreenName) savedInstanceState.getSerializable(KEY_SCREEN_NAME);
            mLaunchedFrom =
                    (IddScreenName) savedInstanceState.getSerializable(KEY_LAUNCHED_FROM);
            mIsConfigChange = savedInstanceState.getBoolean(KEY_IS_CONFIG_CHANGE);
            mHasOverlayActivity = savedInstanceState.getBoolean(KEY_HAS_OVERLAY_ACTIVITY);
        }
    }

    /**
     * @see android.app.Activity#onStart()
     */
    public void onStart() {
        // With an overlay active, onStart does nothing because onResume does the arming.
        if (!mHasOverlayActivity) {
            onAliveToScreen();
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    public void onResume() {
        // Example: after onStartOverlayActivity(), onPause disarms and onResume re-arms. The
        // overlay flag is then cleared, unless this resume follows a configuration-change
        // recreation, which keeps the next cycle on resume and pause.
        if (mHasOverlayActivity) {
            onAliveToScreen();
            if (!mIsConfigChange) {
                mHasOverlayActivity = false;
            }
        }
    }

    private void onAliveToScreen() {
        // A configuration-change recreation is not counted as a new visit, so nothing is armed.
        mShouldSendIddEvent = !mIsConfigChange;
    }

    /**
     * @see android.app.Activity#onSaveInstanceState(Bundle)
     */
    public void onSaveInstanceState(final Bundle outState) {
        final Activity activity = mActivity.get();
        // Captured before writing, so the restored instance knows it came from a configuration
        // change.
        mIsConfigChange = (activity != null && activity.isChangingConfigurations());
        outState.putSerializable(KEY_SCREEN_NAME, mScreenName);
        outState.putSerializable(KEY_LAUNCHED_FROM, mLaunchedFrom);
        outState.putBoolean(KEY_IS_CONFIG_CHANGE, mIsConfigChange);
        outState.putBoolean(KEY_HAS_OVERLAY_ACTIVITY, mHasOverlayActivity);
    }

    /**
     * @see android.app.Activity#onPause()
     */
    public void onPause() {
        // With an overlay active, leaving is detected on pause, matching the arming in onResume.
        if (mHasOverlayActivity) {
            onLeaveFromScreen();
        }
    }

    /**
     * @see android.app.Activity#onStop()
     */
    public void onStop() {
        if (!mHasOverlayActivity) {
            onLeaveFromScreen();
        }
    }

    private void onLeaveFromScreen() {
        mShouldSendIddEvent = false;
        final Activity activity = mActivity.get();
        // Recomputed on leaving, so a normal stop resets the flag to false and the next start can
        // arm again.
        mIsConfigChange = (activity != null && activity.isChangingConfigurations());
    }

    @Override
    public void onContentShown(final Integer numberOfContents) {
        // Nothing is sent until setScreenName() has supplied a non-null name.
        if (mScreenName == null) {
            return;
        }

        if (mShouldSendIddEvent) {
            final IddScreenEvent screenEvent =
                    IddScreenEvent.create()
                            .to(mScreenName);
            // The launch source is sent once and then cleared, so later events from this screen
            // carry no from() value.
            if (mLaunchedFrom != null) {
                screenEvent.from(mLaunchedFrom);
                mLaunchedFrom = null;
            }
            if (numberOfContents != null) {
                screenEvent.contentNum(numberOfContents);
            }
            screenEvent.send();
            // Disarming after a send stops repeated content updates from sending again before the
            // screen is left and shown anew.
            mShouldSendIddEvent = false;
        }
    }

    @Override
    public void setScreenName(final IddScreenName iddScreenName) {
        mScreenName = iddScreenName;
    }

    @Override
    public void setLaunchedFrom(final IddScreenName iddScreenName) {
        // Ignored during a configuration-change recreation, so the launch source restored in
        // onCreate is not overwritten.
        if (!mIsConfigChange) {
            mLaunchedFrom = iddScreenName;
        }
    }

    @Override
    public void onStartOverlayActivity() {
        // Takes effect on the next lifecycle callbacks: the following onPause disarms and the
        // following onResume arms.
        mHasOverlayActivity = true;
    }

    /**
     * Interface to retrieve an instance of {@link IddScreenEventDelegate}.
     */
    public interface Holder {
        /**
         * Retrieves an instance.
         *
         * @return An instance
         */
        IddScreenEventDelegate getIddScreenEventDelegate();
    }
}
