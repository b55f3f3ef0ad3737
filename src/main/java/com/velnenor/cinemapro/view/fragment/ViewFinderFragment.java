/*
 * Hosts the electronic viewfinder surface (Evf) and draws display aids over it: frame lines, grid
 * lines, histogram, metered-manual indicator, zoom slider and touch autofocus. On view creation it
 * connects to whichever callback interfaces the host activity implements and registers listener
 * objects that route camera, setting, system and recording events back into this fragment;
 * onDestroyView removes those registrations again. Preview setup runs from the activity's resize
 * request through resizeEvfScope and the Evf lifecycle callbacks into notifyOnEvfPrepared, which
 * hands the Evf back to the activity. Around recording, a scale animation grows or shrinks the
 * surface container toward the recording container, and transitionFrame then swaps the
 * control-frame fragment. Overlay visibility is recomputed through updateDispItem, which is gated
 * by the DISP setting, the white-balance custom preparation state and any running animation.
 */
package com.velnenor.cinemapro.view.fragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.cameracommon.evf.Evf;
import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.KeyEventNotifier;
import com.velnenor.cinemapro.Messageable;
import com.velnenor.cinemapro.PreviewRequestable;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.SystemEventNotifier;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.FocusRange;
import com.velnenor.cinemapro.configuration.parameters.Histogram;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.MeteredManual;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.controller.ZoomController;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.setting.parameters.Disp;
import com.velnenor.cinemapro.setting.parameters.FrameLine;
import com.velnenor.cinemapro.setting.parameters.GridLine;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.toast.ToastView;
import com.velnenor.cinemapro.view.widget.FrameLineView;
import com.velnenor.cinemapro.view.widget.GridLineView;
import com.velnenor.cinemapro.view.widget.HistogramView;
import com.velnenor.cinemapro.view.widget.MeteredManualView;
import com.velnenor.cinemapro.view.widget.TouchAutoFocusView;
import com.velnenor.cinemapro.view.widget.ZoomView;

/**
 * Implements the preview request callbacks, so the host activity can drive surface size, surface
 * visibility, blackout and the recording scale animations.
 */
public class ViewFinderFragment extends Fragment
        implements PreviewRequestable.PreviewRequestListener {
    /**
     * Used as the component name inside logPerformance output.
     */
    private static final String TAG = "ViewFinder";

    /**
     * Created in onCreateView and set back to null in onDestroyView; isEvfPrepared treats any
     * non-null value as prepared.
     */
    private Evf mEvf = null;
    /**
     * The host-interface fields stay null when the activity does not implement the matching
     * interface, and onDestroyView clears them again.
     */
    private CameraAccessor mCameraAccessor;
    private PreviewRequestable mPreviewRequestable;
    private UpdateDisplayMonitor mUpdateDisplayMonitor;
    private ZoomController mZoomController;
    /**
     * Filled in onActivityCreated; switchTouchAutoFocusView and the overlay update methods read it
     * without a null check, so they depend on that step having run.
     */
    private UserSettings mUserSettings;
    private SystemEventNotifier mSystemEventNotifier;
    private Messageable mMessage;
    private KeyEventNotifier mKeyEventNotifier;
    private ToastView mToastView;
    /**
     * The listener objects are created once per fragment instance. The static nested ones hold
     * their fragment through setFragment, while the inner ones reach it implicitly.
     */
    private final Evf.LifeCycleCallback mEvfLifeCycleCallback =
            new EvfLifeCycleCallback();
    private final SystemEventListenerImpl mSystemEventListener =
            new SystemEventListenerImpl();
    private final SettingValueChangedListenerImpl mSettingValueChangedListener = new
            SettingValueChangedListenerImpl();
    private final SwitchCameraListenerImpl mSwitchCameraListener = new
            SwitchCameraListenerImpl();
    private final ToastRequestListenerImpl mRequestToastListener =
            new ToastRequestListenerImpl();
    private final CinemaSettingChangedListenerImpl mCinemaSettingChangedListener =
            new CinemaSettingChangedListenerImpl();
    private final WbCustomPrepareStateChangedListenerImpl mWbCustomPrepareStateChangedListener =
            new WbCustomPrepareStateChangedListenerImpl();
    private final CaptureSessionListenerImpl mCaptureSessionListenerImpl =
            new CaptureSessionListenerImpl();

    /**
     * Main-thread handler that carries the delayed Evf preparation check, so
     * cancelCheckEvfPreparationTask can remove a pending run.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Duration used by the two-argument startAnimation; onPause passes 0 instead when it reverses
     * a completed scale-up.
     */
    public static final int TRANSITION_ANIMATION_DURATION_MILLIS = 500;
    /**
     * Non-null from startAnimation until the animation ends or onPause cancels it;
     * isDispItemEnabled and startAnimation both read it to tell whether a scale animation has
     * begun.
     */
    private Animation mAnimation;
    /**
     * Set to true when a scale-up animation ends and to false when a scale-down ends; onPause uses
     * it to decide whether the view must be scaled back.
     */
    private boolean mIsScaleUpCompleted = false;
    /**
     * Main-thread handler passed to CinemaSettings, so cinema setting changes are delivered on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Both flags are written from listener callbacks and read during overlay updates. While a
     * custom white balance is prepared, the display items and touch autofocus are hidden.
     * mIsRecording selects which container the overlays are anchored to.
     */
    private volatile boolean mIsWbCustomPrepared = false;
    private volatile boolean mIsRecording = false;
    private final RecordingEventListenerImpl mRecordingEventListener =
            new RecordingEventListenerImpl();

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static ViewFinderFragment newInstance() {
        return new ViewFinderFragment();
    }

    /**
     * Writes an error-level line under the TraceLog tag with the wall-clock time in milliseconds,
     * TAG and the current thread name.
     */
    private static void logPerformance(String log) {
        Log.e("TraceLog", "[PERFORMANCE] [TIME = " + System.currentTimeMillis() + "] ["
                + TAG + "] [" + Thread.currentThread().getName() + " : " + log + "]");
    }

    /**
     * Each host interface is checked on its own, so a host that lacks one simply leaves that
     * feature unwired. The camera accessor is still passed to the views and the ZoomController
     * when it is null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof CameraAccessor) {
            mCameraAccessor = (CameraAccessor) activity;
            mRecordingEventListener.setFragment(this);
            mCameraAccessor.registerRecordingEventListener(mRecordingEventListener);
            mSettingValueChangedListener.setFragment(this);
            mSwitchCameraListener.setFragment(this);
            mCameraAccessor.registerSettingValueChangedListener(mSettingValueChangedListener);
            mCameraAccessor.registerSwitchCameraListener(mSwitchCameraListener);
            mCameraAccessor.registerWbCustomPrepareStateChangedListener(
                    mWbCustomPrepareStateChangedListener);
            mCameraAccessor.registerCaptureSessionListener(
                    mCaptureSessionListenerImpl);
        }
        if (activity instanceof SystemEventNotifier) {
            mSystemEventNotifier = (SystemEventNotifier) activity;
            mSystemEventListener.setFragment(this);
            mSystemEventNotifier.registerSystemEventListener(mSystemEventListener);
        }
        if (activity instanceof PreviewRequestable) {
            mPreviewRequestable = (PreviewRequestable) activity;
            mPreviewRequestable.setPreviewRequestListener(this);
        }
        if (activity instanceof Messageable) {
            mMessage = (Messageable) activity;
            mRequestToastListener.setFragment(this);
            mMessage.setRequestToastListener(mRequestToastListener);
        }
        if (activity instanceof KeyEventNotifier) {
            mKeyEventNotifier = (KeyEventNotifier) activity;
        }
        // The layout must be inflated before the views inside it are registered with the display
        // monitor or handed to the Evf.
        View view = inflater.inflate(R.layout.fragment_view_finder, container, false);
        ViewGroup surfaceContainer = (ViewGroup) view.findViewById(R.id.surface_container);

        // Delivered on mHandler, so CinemaSettingChangedListenerImpl always runs on the main
        // thread; onDestroyView unregisters it.
        CinemaSettings.getInstance()
                .registerCinemaSettingChangedListener(mCinemaSettingChangedListener, mHandler);

        // The same two view instances are unregistered in onDestroyView, looked up by the same
        // ids.
        if (activity instanceof UpdateDisplayMonitor) {
            mUpdateDisplayMonitor = (UpdateDisplayMonitor) activity;
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    view.findViewById(R.id.metered_manual_view));
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    view.findViewById(R.id.histogram_view));
        }

        if (CamLog.DEBUG) CamLog.d("new Evf : E");
        // The lifecycle callback is attached before onCreate and before the Evf view joins the
        // hierarchy, so the Evf events raised from then on reach EvfLifeCycleCallback.
        mEvf = Evf.EvfFactory.generate();
        if (CamLog.DEBUG) CamLog.d("new Evf : X");

        mEvf.setLifeCycleCallback(mEvfLifeCycleCallback);
        mEvf.onCreate(activity);

        if (CamLog.DEBUG) CamLog.d("addView(Evf) : E");
        // removeSurface takes this view back out of the same container during teardown.
        surfaceContainer.addView(mEvf.asView());
        if (CamLog.DEBUG) CamLog.d("addView(Evf) : X");

        ((MeteredManualView) view.findViewById(R.id.metered_manual_view))
                .setCameraAccessor(mCameraAccessor);
        ((HistogramView) view.findViewById(R.id.histogram_view)).setCameraAccessor(mCameraAccessor);

        // The controller and the zoom slider share the same camera accessor; the key notifier lets
        // the slider react to key events, and may be null.
        mZoomController = new ZoomController(mCameraAccessor);
        ((ZoomView) view.findViewById(R.id.zoom_slider_view)).init(
                mZoomController, mCameraAccessor, mKeyEventNotifier);

        return view;
    }

    /**
     * User settings are read here rather than in onCreateView; onResume and the overlay updates
     * rely on this having happened.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mCameraAccessor != null) {
            mUserSettings = mCameraAccessor.getUserSettings();
        }
    }

    /**
     * The Evf is resumed first, then touch autofocus and the overlays are re-evaluated for the
     * current recording state, because settings may have changed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mEvf != null) {
            mEvf.onResume();
        }
        switchTouchAutoFocusView();
        updateDispItem(mIsRecording);
    }

    /**
     * Handles the scale animation state in three cases. If an animation exists that is not a
     * scale-up already reported as complete, it is cancelled and dropped, and the frame returns to
     * non-recording. If no animation exists but a scale-up had completed, a zero-duration
     * scale-down runs, and its end action restores the frame. If a scale-down is running after a
     * completed scale-up, nothing extra is done.
     */
    @Override
    public void onPause() {
        super.onPause();
        disableTouchAutoFocusView();
        if (mAnimation != null) {
            if (!mIsScaleUpCompleted) {
                mAnimation.cancel();
                mAnimation.setAnimationListener(null);
                mAnimation = null;
                transitionFrame(false);
            }
        } else {
            if (mIsScaleUpCompleted) {
                startAnimation(false, new Runnable() {
                    @Override
                    public void run() {
                        transitionFrame(false);
                    }
                }, 0);
            }
        }
        // Touch autofocus is disabled and the animation state settled before the Evf pauses.
        if (mEvf != null) {
            mEvf.onPause();
        }
        if (mToastView != null) {
            mToastView.hide();
        }
    }

    /**
     * Teardown runs in order. The Evf callback is detached, its view removed, the Evf destroyed
     * and then nulled. After that, each listener's back reference is cleared before it is
     * unregistered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mEvf != null) {
            mEvf.setLifeCycleCallback(null);
            removeSurface();
            mEvf.onDestroy();
            mEvf = null;
        }
        if (mPreviewRequestable != null) {
            mPreviewRequestable.setPreviewRequestListener(null);
            mPreviewRequestable = null;
        }
        if (mSystemEventNotifier != null) {
            // Clearing the back reference first makes an event already in flight find no fragment
            // instead of a torn-down one.
            mSystemEventListener.setFragment(null);
            mSystemEventNotifier.unregisterSystemEventListener(mSystemEventListener);
            mSystemEventNotifier = null;
        }
        mSettingValueChangedListener.setFragment(null);
        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterSettingValueChangedListener(mSettingValueChangedListener);
        }
        mSwitchCameraListener.setFragment(null);
        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterSwitchCameraListener(mSwitchCameraListener);
        }
        mRecordingEventListener.setFragment(null);
        mRequestToastListener.setFragment(null);
        if (mMessage != null) {
            mMessage.setRequestToastListener(null);
            mMessage = null;
        }
        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterWbCustomPrepareStateChangedListener(
                    mWbCustomPrepareStateChangedListener);
        }
        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterCaptureSessionListener(
                    mCaptureSessionListenerImpl);
        }
        // getView is checked because the overlay views must be located to unregister the exact
        // instances registered in onCreateView.
        if (mUpdateDisplayMonitor != null) {
            View v = getView();
            if (v != null) {
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        v.findViewById(R.id.metered_manual_view));
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        v.findViewById(R.id.histogram_view));
            }
            mUpdateDisplayMonitor = null;
        }
        CinemaSettings.getInstance()
                .unregisterCinemaSettingChangedListener(mCinemaSettingChangedListener);
        // The accessor is cleared last, since the earlier unregister steps still use it.
        mCameraAccessor = null;
        mZoomController = null;
        mKeyEventNotifier = null;
    }

    /**
     * When resizeEvfScope returns false, the surface already has the requested size, so readiness
     * is reported at once. When it returns true, readiness is reported from EvfLifeCycleCallback's
     * size handler. The surface is shown in both cases.
     */
    @Override
    public void onResizeEvfScopeRequested(final Rect surfaceSize) {
        if (!resizeEvfScope(surfaceSize)) {
            notifyOnEvfPrepared();
        }
        showSurface();
    }

    @Override
    public void onShowSurfaceRequested() {
        showSurface();
    }

    @Override
    public void onHideSurfaceRequested() {
        hideSurface();
    }

    /**
     * Paints the overlay black and, if the histogram is showing, stops histogram monitoring.
     * onHideBlackScreenRequested is the exact reverse.
     */
    @Override
    public void onShowBlackScreenRequested() {
        View v = getView();
        if (v != null) {
            View overlayView = v.findViewById(R.id.view_finder_overlay);
            overlayView.setBackgroundColor(Color.BLACK);
        }
        if (mCameraAccessor != null) {
            HistogramView histogramView = (HistogramView) getView()
                    .findViewById(R.id.histogram_view);
            if (histogramView.getVisibility() == View.VISIBLE) {
                mCameraAccessor.requestStopHistogramMonitoring();
            }
        }
    }

    /**
     * Clears the overlay to transparent and restarts histogram monitoring only if the histogram
     * view is visible.
     */
    @Override
    public void onHideBlackScreenRequested() {
        View v = getView();
        if (v != null) {
            View overlayView = v.findViewById(R.id.view_finder_overlay);
            overlayView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (mCameraAccessor != null) {
            HistogramView histogramView = (HistogramView) getView()
                    .findViewById(R.id.histogram_view);
            if (histogramView.getVisibility() == View.VISIBLE) {
                mCameraAccessor.requestStartHistogramMonitoring();
            }
        }
    }

    /**
     * Schedules a delayed re-check of Evf readiness through the main handler.
     */
    @Override
    public void onCheckEvfPreparationRetryingRequested() {
        retryToCheckEvfPreparationDelayed();
    }

    /**
     * Recording is requested only after the scale-up finishes, and only when a camera accessor
     * exists, because the end action calls it.
     */
    @Override
    public void onScaleUpAnimationRequested(final ProjectInfo projectInfo) {
        if (mCameraAccessor == null) {
            return;
        }

        startAnimation(true, new Runnable() {
            @Override
            public void run() {
                mCameraAccessor.requestStartRecording(projectInfo);
            }
        });
    }

    /**
     * The end action returns the control frame to its non-recording state once the container has
     * shrunk back.
     */
    @Override
    public void onScaleDownAnimationRequested() {
        startAnimation(false, new Runnable() {
            @Override
            public void run() {
                transitionFrame(false);
            }
        });
    }

    /**
     * Returns false when nothing changes. For example, a current surface of 1920x1080 and a rect
     * of (0,0,1920,1080) compare equal, so the method skips. Otherwise the Evf view fills its
     * parent anchored at top-start, and the surface buffer is fixed to the rect's width and
     * height.
     */
    private boolean resizeEvfScope(final Rect surfaceSize) {
        Size size = mEvf.getSurfaceSize();
        if (size != null && size.equals(new Size(surfaceSize.width(), surfaceSize.height()))) {
            CamLog.d("invoke: surfaceSize: " + surfaceSize.toShortString()
                    + "; Skipped because given size equals current size");
            return false;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.TOP);
        mEvf.asView().setLayoutParams(lp);
        mEvf.setFixedSurfaceSize(surfaceSize.width(), surfaceSize.height());
        return true;
    }

    /**
     * The isShown checks keep show and hide from being repeated on a surface that is already in
     * that state.
     */
    private void showSurface() {
        if (mEvf != null && !mEvf.isShown()) {
            mEvf.show();
        }
    }

    private void hideSurface() {
        if (mEvf != null && mEvf.isShown()) {
            mEvf.hide();
        }
    }

    /**
     * Requires mEvf to be non-null. It returns early until the Evf holds a valid surface, then
     * passes the Evf to the activity and gives the touch autofocus view the Evf view's measured
     * size as the preview size.
     */
    private void notifyOnEvfPrepared() {
        if (!mEvf.asSurface().isValid()) {
            CamLog.d("notifyOnEvfPrepared : Evf does not hold " +
                    "a physical surface yet.");
            return;
        }
        if (mPreviewRequestable != null) {
            mPreviewRequestable.notifyOnEvfPrepared(mEvf);
        }
        if (getView() != null) {
            ((TouchAutoFocusView) getView().findViewById(R.id.touch_auto_focus_view))
                    .setPreviewSize(mEvf.asView().getMeasuredWidth(),
                            mEvf.asView().getMeasuredHeight());
        }
    }

    private void notifyOnEvfFinalized() {
        if (mPreviewRequestable != null) {
            mPreviewRequestable.notifyOnEvfFinalized();
        }
    }

    /**
     * Removes the Evf view only when both the fragment view and the container are still present.
     */
    private void removeSurface() {
        if (getView() != null && mEvf != null) {
            ViewGroup surfaceContainer = (ViewGroup) getView().findViewById(R.id.surface_container);
            View evfView = mEvf.asView();
            if (surfaceContainer != null && evfView != null) {
                surfaceContainer.removeView(evfView);
            }
        }
    }

    /**
     * Removing any pending run first means repeated requests leave at most one check queued, which
     * fires 100 ms after the latest request.
     */
    private void retryToCheckEvfPreparationDelayed() {
        cancelCheckEvfPreparationTask();
        mMainHandler.postDelayed(mCheckEvfPreparationTask, 100L);
    }

    private void cancelCheckEvfPreparationTask() {
        mMainHandler.removeCallbacks(mCheckEvfPreparationTask);
    }

    /**
     * Re-runs notifyOnEvfPrepared when an Evf exists. The task never reschedules itself, so an
     * invalid surface needs another retry request.
     */
    private final Runnable mCheckEvfPreparationTask = new Runnable() {
        @Override
        public void run() {
            if (isEvfPrepared()) {
                notifyOnEvfPrepared();
                return;
            }
        }
    };

    /**
     * Uses the standard transition duration.
     */
    private void startAnimation(final boolean isScaleUp, final Runnable endAction) {
        startAnimation(isScaleUp, endAction, TRANSITION_ANIMATION_DURATION_MILLIS);
    }

    /**
     * Returns if an animation has already started; an animation that exists but has not started
     * yet is replaced.
     */
    private void startAnimation(final boolean isScaleUp, final Runnable endAction, int duration) {
        if (mAnimation != null && mAnimation.hasStarted()) {
            if (CamLog.DEBUG) CamLog.d("already start animation");
            return;
        }

        // On start, updateDispItem hides the overlays, because isDispItemEnabled sees the running
        // animation. On end, the end action runs, completion is recorded and mAnimation is cleared
        // before the overlays are re-evaluated, so they reappear in the new position.
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                updateDispItem(isScaleUp);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (endAction != null) {
                    endAction.run();
                }
                mIsScaleUpCompleted = isScaleUp;
                mAnimation = null;
                updateDispItem(isScaleUp);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // A container that has not been measured would make the scale factors divide by zero, so
        // the end action runs at once without animating; every caller passes a non-null end
        // action.
        View from = getActivity().findViewById(R.id.surface_container);
        View to = getActivity().findViewById(R.id.surface_container_recording);
        if (from.getMeasuredWidth() <= 0 || from.getMeasuredHeight() <= 0) {
            endAction.run();
            return;
        }

        // Ratio of recording container to preview container. For example, 1280x720 over 1920x1080
        // gives scaleX and scaleY of about 0.667.
        float scaleX = (float) to.getMeasuredWidth() / from.getMeasuredWidth();
        float scaleY = (float) to.getMeasuredHeight() / from.getMeasuredHeight();

        View overlayView = getActivity().findViewById(R.id.view_finder_overlay);
        PropertyValuesHolder propertyXShdr;
        PropertyValuesHolder propertyYShdr;

        // A scale-up animates from 1 to the ratio and a scale-down from the ratio back to 1. The
        // surface container uses a view ScaleAnimation, which pivots at its top-left, while the
        // overlay uses an ObjectAnimator on its scale properties.
        if (isScaleUp) {
            propertyXShdr = PropertyValuesHolder.ofFloat("scaleX", 1.0f, scaleX);
            propertyYShdr = PropertyValuesHolder.ofFloat("scaleY", 1.0f, scaleY);
            overlayView.setPivotX(1.0f);
            overlayView.setPivotY(1.0f);
            mAnimation = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY);
        } else {
            propertyXShdr = PropertyValuesHolder.ofFloat("scaleX", scaleX, 1.0f);
            propertyYShdr = PropertyValuesHolder.ofFloat("scaleY", scaleY, 1.0f);
            overlayView.setPivotX(scaleX);
            overlayView.setPivotY(scaleY);
            mAnimation = new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f);
        }
        mAnimation.setDuration(duration);
        // fillAfter keeps the container at its final scale after the animation ends, instead of
        // snapping back.
        mAnimation.setFillAfter(true);
        mAnimation.setRepeatCount(0);
        mAnimation.setAnimationListener(listener);
        getActivity().findViewById(R.id.surface_container).startAnimation(mAnimation);

        ObjectAnimator animator =
                ObjectAnimator.ofPropertyValuesHolder(overlayView, propertyXShdr, propertyYShdr);
        // The overlay animator is given the same duration so the overlay and the surface scale in
        // step.
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Only acts on the control frame when a fragment tagged ControlFrameFragment exists. For
     * recording, it replaces that container with a new RecordingFrameFragment on the back stack.
     * Otherwise it pops that entry and shows the control fragment, allowing state loss, since this
     * path also runs from onPause.
     */
    private void transitionFrame(final boolean isRecording) {
        mIsRecording = isRecording;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment controlFrameFragment = fragmentManager.findFragmentByTag(
                "ControlFrameFragment");
        if (isRecording) {
            if (controlFrameFragment != null) {
                transaction.replace(R.id.control_frame, new RecordingFrameFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } else  {
            fragmentManager.popBackStack();
            if (controlFrameFragment != null) {
                transaction.show(controlFrameFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Touch autofocus is enabled only when the focus range is AF and the platform supports focus
     * for the camera chosen by the capturing mode; in every other case it is disabled.
     */
    private void switchTouchAutoFocusView() {
        FocusRange focus = (FocusRange) mUserSettings.get(UserSettingKey.FOCUS_RANGE);
        CapturingMode captureMode = (CapturingMode) mUserSettings.get(UserSettingKey.CAPTURING_MODE);
        if (focus == FocusRange.AF
                && PlatformCapability.isFocusSupported(CameraInfoUtil.getCameraId(captureMode))) {
            enableTouchAutoFocusView();
        } else {
            disableTouchAutoFocusView();
        }
    }

    /**
     * The old callback is cleared before the new one is set. A touch with a null rect asks the
     * camera to clear focus, while any other rect is reported as the touched position.
     */
    private void enableTouchAutoFocusView() {
        View view = getView();
        if (view == null) {
            return;
        }
        TouchAutoFocusView touchAutoFocusView =
                (TouchAutoFocusView) view.findViewById(R.id.touch_auto_focus_view);
        touchAutoFocusView.setVisibility(View.VISIBLE);
        touchAutoFocusView.setCallback(null);
        touchAutoFocusView.setCallback(new TouchAutoFocusView.PreviewTouchListener() {
            @Override
            public void onTouch(Rect rect) {
                if (rect == null) {
                    mCameraAccessor.requestClearFocus();
                } else {
                    mCameraAccessor.requestNotifyTouchedPosition(rect);
                }
            }
        });
    }

    /**
     * GONE marks the view as disabled, which updateTouchAutoFocus checks before changing its
     * visibility.
     */
    private void disableTouchAutoFocusView() {
        View view = getView();
        if (view == null) {
            return;
        }
        TouchAutoFocusView touchAutoFocusView =
                (TouchAutoFocusView) view.findViewById(R.id.touch_auto_focus_view);
        touchAutoFocusView.setVisibility(View.GONE);
        touchAutoFocusView.setCallback(null);
        touchAutoFocusView.removeChild();
    }

    /**
     * The toast view is inflated on first use and reused afterwards.
     */
    private void showToast(ToastView.MessageType type) {
        if (mToastView == null) {
            mToastView = ToastView.inflate(getActivity());
        }
        mToastView.show(type);
    }

    /**
     * Does nothing if no toast has ever been shown.
     */
    private void hideToast() {
        if (mToastView == null) {
            return;
        }
        mToastView.hide();
    }

    /**
     * Requires an attached activity. Layout anchoring is fixed first, then each overlay is
     * refreshed against isDispItemEnabled.
     */
    private void updateDispItem(boolean isRecording) {
        if (getActivity().isFinishing()) {
            return;
        }
        adjustPositionViewFinderItems(isRecording);
        updateGridLines(getView());
        updateFrameLines(getView());
        updateMeteredManual(getView());
        updateHistogram(getView());
        updateZoomSlider(getView());
    }

    /**
     * Display items show only when DISP is not OFF, no custom white balance is being prepared and
     * no scale animation has started.
     */
    private boolean isDispItemEnabled() {
        final CinemaSettings cinemaSettings = CinemaSettings.getInstance();
        final Disp dispValue =
                cinemaSettings.get(CinemaSettingKeys.KEY_DISP);

        boolean isAnimationRunning = (mAnimation != null && mAnimation.hasStarted());

        return (dispValue != Disp.OFF && !mIsWbCustomPrepared && !isAnimationRunning);
    }

    /**
     * INVISIBLE is used instead of GONE, so the frame line view keeps its layout space; the aspect
     * ratio is applied before the view becomes visible.
     */
    private void updateFrameLines(View rootView) {
        if (rootView == null) {
            return;
        }

        final FrameLineView frameLineView =
                (FrameLineView) rootView.findViewById(R.id.frame_line_view);
        final CinemaSettings cinemaSettings = CinemaSettings.getInstance();
        final FrameLine frameLineValue =
                cinemaSettings.get(CinemaSettingKeys.KEY_FRAME_LINE);

        if (!isDispItemEnabled()
                || frameLineValue == FrameLine.OFF) {
            frameLineView.setVisibility(View.INVISIBLE);
        } else {
            frameLineView.setAspectRatio(frameLineValue.getAspectRatio());
            frameLineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hidden with INVISIBLE, like the frame lines, when the display items are off or the grid
     * setting is OFF.
     */
    private void updateGridLines(View rootView) {
        if (rootView == null) {
            return;
        }

        final GridLineView gridLineView =
                getView().findViewById(R.id.grid_line_view);
        final CinemaSettings cinemaSettings = CinemaSettings.getInstance();
        final GridLine gridLineValue =
                cinemaSettings.get(CinemaSettingKeys.KEY_GRID_LINE);

        if (!isDispItemEnabled()
                || gridLineValue == GridLine.OFF) {
            gridLineView.setVisibility(View.INVISIBLE);
        } else {
            gridLineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility and histogram monitoring are switched together, so monitoring runs only while the
     * histogram is visible.
     */
    private void updateHistogram(View rootView) {
        if (rootView == null) {
            return;
        }
        final HistogramView histogramView =
                (HistogramView) getView().findViewById(R.id.histogram_view);
        final Histogram histogramValue =
                (Histogram) mUserSettings.get(UserSettingKey.HISTOGRAM);
        if (histogramView != null) {
            if (isDispItemEnabled()
                    && histogramValue != Histogram.OFF) {
                histogramView.setVisibility(View.VISIBLE);
                if (mCameraAccessor != null) {
                    mCameraAccessor.requestStartHistogramMonitoring();
                }
            } else {
                histogramView.setVisibility(View.GONE);
                if (mCameraAccessor != null) {
                    mCameraAccessor.requestStopHistogramMonitoring();
                }
            }
        }
    }

    /**
     * Shown only when display items are enabled and the metered-manual setting is not OFF.
     */
    private void updateMeteredManual(View rootView) {
        if (rootView == null) {
            return;
        }
        final MeteredManual meteredManualValue =
                (MeteredManual) mUserSettings.get(UserSettingKey.METERED_MANUAL);
        final MeteredManualView meteredManualView =
                (MeteredManualView) rootView.findViewById(R.id.metered_manual_view);
        if (isDispItemEnabled() && meteredManualValue != MeteredManual.OFF) {
            meteredManualView.setVisibility(View.VISIBLE);
        } else {
            meteredManualView.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when display items are enabled and the platform reports optical zoom for the
     * camera chosen by the capturing mode.
     */
    private void updateZoomSlider(View rootView) {
        if (rootView == null) {
            return;
        }
        final View zoomSliderView =
                rootView.findViewById(R.id.zoom_slider_view);
        CameraInfo.CameraId id = CameraInfoUtil.getCameraId(
                (CapturingMode) mUserSettings.get(UserSettingKey.CAPTURING_MODE));
        if (isDispItemEnabled() && PlatformCapability.isOpticalZoomSupported(id)) {
            zoomSliderView.setVisibility(View.VISIBLE);
        } else {
            zoomSliderView.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a non-null camera accessor. Enabling the slider also starts zoom-change monitoring,
     * and disabling it stops that monitoring.
     */
    private void setZoomEnabled(boolean enabled) {
        View view = getView();
        if (view == null) {
            return;
        }
        final View zoomSliderView =
                view.findViewById(R.id.zoom_slider_view);
        zoomSliderView.setEnabled(enabled);
        if (enabled) {
            mCameraAccessor.requestStartZoomChangeMonitoring();
        } else {
            mCameraAccessor.requestStopZoomChangeMonitoring();
        }
    }

    /**
     * Anchors the overlay container to the top, start and end of the recording container while
     * recording, or to the preview container otherwise.
     */
    private void adjustPositionViewFinderItems(boolean isRecording) {
        if (getView() == null) {
            return;
        }
        FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.view_finder_item);
        if (frameLayout != null) {
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) frameLayout.getLayoutParams();
            int id = isRecording ? R.id.surface_container_recording : R.id.surface_container;
            params.topToTop = id;
            params.startToStart = id;
            params.endToEnd = id;
            frameLayout.setLayoutParams(params);
        }
        CameraInfo.CameraId id = CameraInfoUtil.getCameraId(
                (CapturingMode) mUserSettings.get(UserSettingKey.CAPTURING_MODE));
        FrameLayout histogramViewContainer = getActivity().findViewById(R.id.histogram_view_container);
        ViewGroup.MarginLayoutParams layoutParams =
                (FrameLayout.LayoutParams) histogramViewContainer.getLayoutParams();
        Resources r = getContext().getResources();
        // The end margin follows the same condition as the zoom slider's visibility. If the slider
        // is visible it picks the recording or non-recording zoom margin, and otherwise the plain
        // histogram margin.
        layoutParams.setMarginEnd(isDispItemEnabled() && PlatformCapability.isOpticalZoomSupported(id)
                ? isRecording
                ? r.getDimensionPixelSize(R.dimen.histogram_margin_end_with_zoom_recording)
                : r.getDimensionPixelSize(R.dimen.histogram_margin_end_with_zoom)
                : r.getDimensionPixelSize(R.dimen.histogram_margin_end));
        histogramViewContainer.setLayoutParams(layoutParams);
    }

    /**
     * Refreshes only the metered manual, the zoom slider and the positions; grid lines, frame
     * lines and the histogram are handled by their own listeners.
     */
    private void applySettingsValueToViews() {
        updateMeteredManual(getView());
        updateZoomSlider(getView());
        adjustPositionViewFinderItems(mIsRecording);
    }

    /**
     * A GONE view means touch autofocus is disabled and is left alone. Otherwise it is hidden
     * during custom white-balance preparation and shown again afterwards.
     */
    private void updateTouchAutoFocus() {
        View view = getView();
        if (view == null) {
            return;
        }
        TouchAutoFocusView touchAutoFocusView =
                (TouchAutoFocusView) view.findViewById(R.id.touch_auto_focus_view);
        if (touchAutoFocusView.getVisibility() != View.GONE) {
            touchAutoFocusView.setVisibility(mIsWbCustomPrepared ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Only checks that an Evf exists; surface validity is checked in notifyOnEvfPrepared.
     */
    private boolean isEvfPrepared() {
        return mEvf != null;
    }

    /**
     * Initialization and size changes both report readiness, while finalization tells the activity
     * the surface is gone; each event also records a PerfLog transition.
     */
    private class EvfLifeCycleCallback implements Evf.LifeCycleCallback {
        @Override
        public void onEvfInitialized(Evf evf, int width, int height) {
            PerfLog.SURFACE_CREATED.transit();
            if (CamLog.DEBUG) CamLog.d("onEvfInitialized() : E");
            if (CamLog.VERBOSE) {
                CamLog.d("onEvfInitialized():[IN] width=" + width + ", height=" + height);
            }
            notifyOnEvfPrepared();
            if (CamLog.VERBOSE) CamLog.d("onEvfInitialized():[OUT]");
            if (CamLog.DEBUG) CamLog.d("onEvfInitialized() : X");
        }

        @Override
        public void onEvfSizeChanged(Evf evf, int width, int height) {
            PerfLog.SURFACE_CHANGED.transit();
            if (CamLog.DEBUG) CamLog.d("onEvfSizeChanged() : E");
            if (CamLog.VERBOSE) {
                CamLog.d("surfaceChanged():[IN] width=" + width + ", height=" + height);
            }
            notifyOnEvfPrepared();
            if (CamLog.VERBOSE) CamLog.d("surfaceChanged():[OUT]");
            if (CamLog.DEBUG) CamLog.d("onEvfSizeChanged() : X");
        }

        @Override
        public void onEvfFinalized(Evf evf) {
            PerfLog.SURFACE_DESTROYED.transit();
            if (CamLog.DEBUG) CamLog.d("onEvfFinalized() : E");
            notifyOnEvfFinalized();
            if (CamLog.DEBUG) CamLog.d("onEvfFinalized() : X");
        }
    }

    /**
     * Hides the surface on a critical thermal or battery state and ignores all other states; it
     * does not show the surface again.
     */
    private static class SystemEventListenerImpl implements SystemEventNotifier.SystemEventListener {
        private ViewFinderFragment mFragment;

        void setFragment(ViewFinderFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onThermalStateChanged(
                SystemEventNotifier.ThermalState state) {
            if (state == SystemEventNotifier.ThermalState.CRITICAL) {
                if (mFragment != null) {
                    mFragment.hideSurface();
                }
            }
        }

        @Override
        public void onBatteryStateChanged(
                SystemEventNotifier.BatteryState state, int percent) {
            if (state == SystemEventNotifier.BatteryState.CRITICAL) {
                if (mFragment != null) {
                    mFragment.hideSurface();
                }
            }
        }
    }

    /**
     * Forwards toast show and hide requests to the fragment while one is attached.
     */
    public static class ToastRequestListenerImpl implements Messageable.ToastRequestListener {
        public ViewFinderFragment mFragment;

        void setFragment(ViewFinderFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onShowToastRequested(ToastView.MessageType type) {
            if (mFragment != null) {
                mFragment.showToast(type);
            }
        }

        @Override
        public void onHideToastRequested() {
            if (mFragment != null) {
                mFragment.hideToast();
            }
        }
    }

    /**
     * A FocusRange change re-evaluates touch autofocus and a Histogram change refreshes the
     * histogram. Every change then refreshes the metered manual, the zoom slider and the
     * positions.
     */
    private static class SettingValueChangedListenerImpl
            implements CameraAccessor.SettingValueChangedListener {
        private ViewFinderFragment mFragment;

        void setFragment(ViewFinderFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onSettingChanged(UserSettingValue value) {
            if (mFragment != null) {
                if (value instanceof FocusRange) {
                    mFragment.switchTouchAutoFocusView();
                } else if (value instanceof Histogram) {
                    mFragment.updateHistogram(mFragment.getView());
                }
                mFragment.applySettingsValueToViews();
            }
        }
    }

    /**
     * Touch autofocus is disabled for the duration of a camera switch and re-evaluated for the new
     * camera when it finishes.
     */
    private static class SwitchCameraListenerImpl implements CameraAccessor.SwitchCameraListener {
        private ViewFinderFragment mFragment;

        void setFragment(ViewFinderFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onStarted() {
            if (mFragment != null) {
                mFragment.disableTouchAutoFocusView();
            }
        }

        @Override
        public void onFinished() {
            if (mFragment != null) {
                mFragment.switchTouchAutoFocusView();
            }
        }
    }

    /**
     * DISP affects every overlay, so it triggers a full refresh, while frame and grid line changes
     * refresh only their own view.
     */
    private class CinemaSettingChangedListenerImpl
            implements CinemaSettings.CinemaSettingChangedListener {
        @Override
        public <T> void onSettingChanged(CinemaSettingKeys.Key<T> key, T currentValue) {
            if (key == CinemaSettingKeys.KEY_DISP) {
                updateDispItem(mIsRecording);
            } else if (key == CinemaSettingKeys.KEY_FRAME_LINE) {
                updateFrameLines(getView());
            } else if (key == CinemaSettingKeys.KEY_GRID_LINE) {
                updateGridLines(getView());
            }
        }
    }

    /**
     * Stores the state before refreshing, so isDispItemEnabled and updateTouchAutoFocus read the
     * new value.
     */
    private class WbCustomPrepareStateChangedListenerImpl
            implements CameraAccessor.WbCustomPrepareStateChangedListener {
        @Override
        public void onWbCustomPrepareStateChanged(boolean isPrepared) {
            mIsWbCustomPrepared = isPrepared;
            updateDispItem(mIsRecording);
            updateTouchAutoFocus();
        }
    }

    /**
     * Enables the zoom slider and its monitoring when the capturing mode of the current Lens
     * setting supports optical zoom, and disables them otherwise.
     */
    private class CaptureSessionListenerImpl
            implements CameraAccessor.CaptureSessionListener {
        @Override
        public void onCaptureRequested() {
            if  (mUserSettings != null) {
                CapturingMode captureMode =
                        ((Lens) mUserSettings.get(UserSettingKey.LENS)).getCapturingMode();
                CameraInfo.CameraId id = CameraInfoUtil.getCameraId(captureMode);
                setZoomEnabled(PlatformCapability.isOpticalZoomSupported(id));
            }
        }
    }

    /**
     * Only a start or a failure of recording changes the frame; the other recording events are
     * ignored here.
     */
    private static class RecordingEventListenerImpl implements CameraAccessor.RecordingEventListener {
        private ViewFinderFragment mFragment;

        void setFragment(ViewFinderFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onMaxDurationReached() {
        }

        @Override
        public void onMaxFileSizeReached() {
        }

        @Override
        public void onStopRecording() {
        }

        @Override
        public void onRecordingProgressChanged(long durationSeconds) {
        }

        /**
         * Switches to the recording frame once recording has actually started.
         */
        @Override
        public void onStartRecording() {
            if (mFragment != null) {
                mFragment.transitionFrame(true);
            }
        }

        /**
         * Returns to the control frame when recording fails.
         */
        @Override
        public void onRecordingFailed() {
            if (mFragment != null) {
                mFragment.transitionFrame(false);
            }
        }
    }
}
