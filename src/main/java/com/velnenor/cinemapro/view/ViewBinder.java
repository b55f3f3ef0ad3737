/*
 * Fans camera, recording, project, storage and dialog events out to UI-side listeners, and turns
 * storage errors into message dialogs. Each event method wraps its listener loop in a Runnable and
 * hands it to the activity's runOnUiThread, so listeners run on the UI thread: inline when the
 * caller is already there, posted otherwise. Listeners live in copy-on-write lists, so
 * registration can change from any thread, even from inside a callback, without disturbing a loop
 * already running. Preview and toast requests instead go straight to one listener each, on the
 * caller's thread, and are dropped if that listener has not been set. Storage-full dialogs wait on
 * a Handler so that a later onStorageMounted can cancel them before they appear.
 */
package com.velnenor.cinemapro.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.Messageable;
import com.velnenor.cinemapro.PreviewRequestable;
import com.velnenor.cinemapro.RecordingFileSizeMonitor;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.view.messagedialog.DialogId;
import com.velnenor.cinemapro.view.messagedialog.MessageDialogController;
import com.velnenor.cinemapro.view.messagedialog.MessageDialogRequest;
import com.velnenor.cinemapro.view.toast.ToastView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds no camera state of its own; its state is the listener lists, the two single request
 * listeners, the dialog controller and any pending storage-full message.
 */
public class ViewBinder {
    /**
     * Each event type keeps its own list. CopyOnWriteArrayList iterates over a snapshot taken when
     * a loop starts, so a listener that unregisters itself or another during a callback does not
     * break the loop, and a listener registered mid-loop is first called on the next event.
     * Registration uses addIfAbsent, so registering the same instance twice still gives one call
     * per event, and a single remove undoes it.
     */
    private final CopyOnWriteArrayList<CameraAccessor.FocusInfoCallback> mFocusInfoCallbacks =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.PoseRotationListener> mPoseRotationListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.RecordingEventListener> mRecordingEventListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.SettingValueChangedListener> mSettingValueChangedListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Messageable.MessageDialogListener> mMessageDialogListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.SwitchCameraListener> mSwitchCameraListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.AwbLockStateChangedListener> mAwbLockStateChangedListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.ProjectInfoListener> mProjectInfoListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.StorageStateChangedListener> mStorageStateChangedListener =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.WbCustomStateChangedListener> mWbCustomStateChangedListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.WbCustomPrepareStateChangedListener>
            mWbCustomPrepareStateChangedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.ProperExposureGapChangedListener>
            mProperExposureGapChangedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.CaptureSessionListener> mCaptureSessionListener =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RecordingFileSizeMonitor.RecordingFileSizeChangedListener>
            mRecordingFileSizeChangedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.HistogramChangedListener> mHistogramChangedListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CameraAccessor.ZoomChangedListener> mZoomChangedListener =
            new CopyOnWriteArrayList<>();
    /**
     * Used only to reach runOnUiThread and to build the dialog controller.
     */
    private final Activity mActivity;
    /**
     * Single slots rather than lists: a later setter call replaces the earlier listener, and
     * passing null turns the matching request methods into no-ops.
     */
    private PreviewRequestable.PreviewRequestListener mPreviewRequestListener;
    private Messageable.ToastRequestListener mToastRequestListener;
    private final MessageDialogController mMessageDialogController;

    /**
     * The only message code this handler uses; hasMessages and removeMessages key on it to find
     * the pending storage-full dialog.
     */
    private static final int MSG_SHOW_STORAGE_FULL_DIALOG = 1;
    /**
     * Delay in milliseconds for a non-immediate FULL report, which gives onStorageMounted a
     * two-second window to cancel the dialog.
     */
    private static final int SHOW_STORAGE_FULL_DIALOG_DELAY_MS = 2000;
    /**
     * A message pending here means a storage-full dialog is scheduled but not yet requested.
     */
    private final Handler mShowStorageFullDialogHandler;

    public ViewBinder(Activity activity) {
        mActivity = activity;
        // The handler binds to the constructing thread's Looper when that thread has one, and
        // otherwise to the main Looper, so construction works on a thread without a Looper;
        // handleMessage then runs on that Looper's thread.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        mShowStorageFullDialogHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // obj carries the StorageType that onStorageErrorDetected placed in obtainMessage;
                // a type other than INTERNAL or EXTERNAL_CARD shows nothing.
                StorageType storageType = (StorageType) msg.obj;

                if (StorageType.INTERNAL == storageType) {
                    // showMessageDialog posts to the UI thread itself, so the dialog is requested
                    // there whichever Looper delivered this message.
                    showMessageDialog(DialogId.MEMORY_FULL);
                } else if (StorageType.EXTERNAL_CARD == storageType) {
                    showMessageDialog(DialogId.MEMORY_FULL_SD);
                }
            }
        };
        // The controller receives five callbacks in this order: positive click, negative click,
        // cancel, dismiss and open. The inner classes below map them back onto this object's
        // listener fan-out.
        mMessageDialogController = new MessageDialogController(activity,
                new MessageDialogOnClickPositiveListenerImpl(),
                new MessageDialogOnClickNegativeListenerImpl(),
                new MessageDialogOnCancelListenerImpl(),
                new MessageDialogOnDismissListenerImpl(),
                new MessageDialogOnOpenListenerImpl());
    }

    /**
     * Replaces any earlier listener; the preview methods further down call it directly on the
     * caller's thread.
     */
    public void setPreviewRequestListener(PreviewRequestable.PreviewRequestListener l) {
        mPreviewRequestListener = l;
    }

    public void setToastRequestListener(Messageable.ToastRequestListener l) {
        mToastRequestListener = l;
    }

    /**
     * Every register/unregister pair below follows this pattern: addIfAbsent on register and
     * remove on unregister. Removing an instance that was never added does nothing.
     */
    public void registerFocusInfoCallback(CameraAccessor.FocusInfoCallback callback) {
        mFocusInfoCallbacks.addIfAbsent(callback);
    }

    public void unregisterFocusInfoCallback(CameraAccessor.FocusInfoCallback callback) {
        mFocusInfoCallbacks.remove(callback);
    }

    public void registerRecordingEventListener(CameraAccessor.RecordingEventListener listener) {
        mRecordingEventListeners.addIfAbsent(listener);
    }

    public void unregisterRecordingEventListener(CameraAccessor.RecordingEventListener listener) {
        mRecordingEventListeners.remove(listener);
    }

    public void registerSettingValueChangedListener(final CameraAccessor.SettingValueChangedListener listener) {
        mSettingValueChangedListeners.addIfAbsent(listener);
    }

    public void unregisterSettingValueChangedListener(final CameraAccessor.SettingValueChangedListener listener) {
        mSettingValueChangedListeners.remove(listener);
    }

    public void registerMessageDialogListener(final Messageable.MessageDialogListener listener) {
        mMessageDialogListeners.addIfAbsent(listener);
    }

    public void unregisterMessageDialogListener(final Messageable.MessageDialogListener listener) {
        mMessageDialogListeners.remove(listener);
    }

    public void registerSwitchCameraListener(CameraAccessor.SwitchCameraListener listener) {
        mSwitchCameraListeners.addIfAbsent(listener);
    }

    public void unregisterSwitchCameraListener(CameraAccessor.SwitchCameraListener listener) {
        mSwitchCameraListeners.remove(listener);
    }

    public void registerAwbLockStateChangedListener(final CameraAccessor.AwbLockStateChangedListener listener) {
        mAwbLockStateChangedListeners.addIfAbsent(listener);
    }

    public void unregisterAwbLockStateChangedListener(final CameraAccessor.AwbLockStateChangedListener listener) {
        mAwbLockStateChangedListeners.remove(listener);
    }

    public void registerProjectInfoListener(final CameraAccessor.ProjectInfoListener listener) {
        mProjectInfoListeners.addIfAbsent(listener);
    }

    public void unregisterProjectInfoListener(final CameraAccessor.ProjectInfoListener listener) {
        mProjectInfoListeners.remove(listener);
    }

    public void registerStorageStateChangedListener(final CameraAccessor.StorageStateChangedListener listener) {
        mStorageStateChangedListener.addIfAbsent(listener);
    }

    public void unregisterStorageStateChangedListener(final CameraAccessor.StorageStateChangedListener listener) {
        mStorageStateChangedListener.remove(listener);
    }

    public void registerPoseRotationListener(CameraAccessor.PoseRotationListener listener) {
        mPoseRotationListeners.addIfAbsent(listener);
    }

    public void unregisterPoseRotationListener(CameraAccessor.PoseRotationListener listener) {
        mPoseRotationListeners.remove(listener);
    }

    public void registerWbCustomStateChangedListener(final CameraAccessor.WbCustomStateChangedListener listener) {
        mWbCustomStateChangedListeners.addIfAbsent(listener);
    }

    public void unregisterWbCustomStateChangedListener(final CameraAccessor.WbCustomStateChangedListener listener) {
        mWbCustomStateChangedListeners.remove(listener);
    }

    public void registerWbCustomPrepareStateChangedListener(
            final CameraAccessor.WbCustomPrepareStateChangedListener listener) {
        mWbCustomPrepareStateChangedListeners.addIfAbsent(listener);
    }

    public void unregisterWbCustomPrepareStateChangedListener(
            final CameraAccessor.WbCustomPrepareStateChangedListener listener) {
        mWbCustomPrepareStateChangedListeners.remove(listener);
    }

    /**
     * Calls the listener once with lastResult, on the caller's thread rather than through
     * runOnUiThread, before adding it, so it starts from the most recent gap result. A listener
     * already in the list still gets this extra call, while addIfAbsent keeps it listed once.
     */
    public void registerProperExposureGapChangedListener(
            final CameraAccessor.ProperExposureGapChangedListener listener, CaptureResultNotifier
            .ProperExposureGapResult lastResult) {
        // Notify current value
        listener.onProperExposureGapChanged(lastResult);
        mProperExposureGapChangedListeners.addIfAbsent(listener);
    }

    public void unregisterProperExposureGapChangedListener(
            final CameraAccessor.ProperExposureGapChangedListener listener) {
        mProperExposureGapChangedListeners.remove(listener);
    }

    public void registerHistogramChangedListener(
            final CameraAccessor.HistogramChangedListener listener) {
        mHistogramChangedListeners.addIfAbsent(listener);
    }

    public void unregisterHistogramChangedListener(
            final CameraAccessor.HistogramChangedListener listener) {
        mHistogramChangedListeners.remove(listener);
    }

    public void registerCaptureSessionListener(
            final CameraAccessor.CaptureSessionListener listener) {
        mCaptureSessionListener.addIfAbsent(listener);
    }

    public void unregisterCaptureSessionListener(
            final CameraAccessor.CaptureSessionListener listener) {
        mCaptureSessionListener.remove(listener);
    }

    public void registerZoomChangedListener(
            final CameraAccessor.ZoomChangedListener listener) {
        mZoomChangedListener.addIfAbsent(listener);
    }

    public void unregisterZoomChangedListener(
            final CameraAccessor.ZoomChangedListener listener) {
        mZoomChangedListener.remove(listener);
    }

    /**
     * Like the other event methods, this captures its argument in a Runnable. When called off the
     * UI thread it returns before any listener runs, and each listener receives the reference
     * passed at call time.
     */
    public void onSettingChanged(final UserSettingValue changedValue) {
        runOnUiThread(new Runnable() {
            public void run() {
                for (CameraAccessor.SettingValueChangedListener listener : mSettingValueChangedListeners) {
                    listener.onSettingChanged(changedValue);
                }
            }
        });
    }

    public void registerRecordingFileSizeChangedListener(
            RecordingFileSizeMonitor.RecordingFileSizeChangedListener listener) {
        mRecordingFileSizeChangedListeners.addIfAbsent(listener);
    }

    public void unregisterRecordingFileSizeChangedListener(
            RecordingFileSizeMonitor.RecordingFileSizeChangedListener listener) {
        mRecordingFileSizeChangedListeners.remove(listener);
    }

    /**
     * Passes the size unchanged to each listener; no limit is compared here, since reaching the
     * limit is reported separately through onMaxFileSizeReached.
     */
    public void onRecordingFileSizeChanged(final long currentFileSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (RecordingFileSizeMonitor.RecordingFileSizeChangedListener listener : mRecordingFileSizeChangedListeners) {
                    listener.onRecordingFileSizeChanged(currentFileSize);
                }
            }
        });
    }

    /**
     * The suppression check and the request both run later on the UI thread, so the setting's
     * value when the Runnable runs decides the outcome. options is stored in the request by
     * reference, so later changes to the array are visible to the controller.
     */
    public void showMessageDialog(final DialogId dialogId, final Object... options) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog with a checkbox key is skipped when the boolean stored under that key
                // in CinemaSettings is true; a dialog without a key is always passed to the
                // controller.
                if (dialogId.getCheckBoxKey() != null) {
                    if (CinemaSettings.getInstance().get(dialogId.getCheckBoxKey())) {
                        return;
                    }
                }

                final MessageDialogRequest request = new MessageDialogRequest();
                request.mDialogId = dialogId;
                request.mOptions = options;
                mMessageDialogController.request(request);
            }
        });
    }

    /**
     * Dismissal is keyed by DialogId, not by request, and also runs on the UI thread; a dismiss
     * issued after a show from the same background thread is queued behind it.
     */
    public void dismissMessageDialog(final DialogId dialogId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMessageDialogController.dismiss(dialogId);
            }
        });
    }

    // Inner callback implementation
    private class MessageDialogOnOpenListenerImpl implements MessageDialogController.MessageDialogOnOpenListener {
        /**
         * Forwards to onMessageDialogOpened, which posts the listener loop through runOnUiThread.
         */
        @Override
        public void onOpen(final MessageDialogRequest request) {
            onMessageDialogOpened(request);
        }
    }

    private class MessageDialogOnDismissListenerImpl implements MessageDialogController.MessageDialogOnDismissListener {
        @Override
        public void onDismiss(final MessageDialogRequest request) {
            // Dismissals are forwarded to every MessageDialogListener's onDismiss; the log line is
            // written only when CamLog.DEBUG is set.
            if (CamLog.DEBUG) {
                CamLog.d("OnDismissListener onDismiss()");
            }
            onDismissMessageDialog(request);
        }
    }

    /**
     * Reads the controller directly on the caller's thread, so from a background thread it may not
     * yet reflect a showMessageDialog whose Runnable is still queued.
     */
    public boolean isMessageDialogOpened() {
        return mMessageDialogController.isOpened();
    }

    public void onMessageDialogOpened(final MessageDialogRequest request) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Messageable.MessageDialogListener listener : mMessageDialogListeners) {
                    listener.onOpened(request);
                }
            }
        });
    }

    /**
     * which is the DialogInterface button constant supplied by one of the two click
     * implementations below, either BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public void onClickMessageDialog(final MessageDialogRequest request, final int which) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Messageable.MessageDialogListener listener : mMessageDialogListeners) {
                    listener.onClick(request, which);
                }
            }
        });
    }

    public void onDismissMessageDialog(final MessageDialogRequest request) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Messageable.MessageDialogListener listener : mMessageDialogListeners) {
                    listener.onDismiss(request);
                }
            }
        });
    }

    /**
     * Turns the controller's argument-less positive click into onClickMessageDialog with
     * BUTTON_POSITIVE, so listeners tell the buttons apart by the which value rather than by
     * separate callbacks.
     */
    private class MessageDialogOnClickPositiveListenerImpl implements MessageDialogController.MessageDialogOnClickListener {
        @Override
        public void onClick(final MessageDialogRequest request) {
            if (CamLog.DEBUG) {
                CamLog.d("onClickPositiveListener onClick()");
            }
            onClickMessageDialog(request, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Same as the positive case, but reports BUTTON_NEGATIVE.
     */
    private class MessageDialogOnClickNegativeListenerImpl implements MessageDialogController.MessageDialogOnClickListener {
        @Override
        public void onClick(final MessageDialogRequest request) {
            if (CamLog.DEBUG) {
                CamLog.d("onClickNegativeListener onClick()");
            }
            onClickMessageDialog(request, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Only logs, so a cancel reaches no MessageDialogListener through this class; being static, it
     * holds no reference to the enclosing ViewBinder.
     */
    private static class MessageDialogOnCancelListenerImpl implements MessageDialogController.MessageDialogOnCancelListener {
        @Override
        public void onCancel(MessageDialogRequest request) {
            if (CamLog.DEBUG) {
                CamLog.d("OnCancelListener onCancel()");
            }
        }
    }

    /**
     * Preview requests are forwarded synchronously, without runOnUiThread, so the preview listener
     * runs on whatever thread calls them; with no listener set they do nothing.
     */
    public void requestCheckEvfPreparationRetrying() {
        if (mPreviewRequestListener != null) {
            mPreviewRequestListener.onCheckEvfPreparationRetryingRequested();
        }
    }

    /**
     * size is passed through unchanged; no bounds are checked here.
     */
    public void requestResizeEvfScope(Rect size) {
        if (mPreviewRequestListener != null) {
            mPreviewRequestListener.onResizeEvfScopeRequested(size);
        }
    }

    public void showSurface() {
        if (mPreviewRequestListener != null) {
            mPreviewRequestListener.onShowSurfaceRequested();
        }
    }

    public void hideSurface() {
        if (mPreviewRequestListener != null) {
            mPreviewRequestListener.onHideSurfaceRequested();
        }
    }

    public void showBlackScreen() {
        if (mPreviewRequestListener != null) {
            mPreviewRequestListener.onShowBlackScreenRequested();
        }
    }

    public void hideBlackScreen() {
        if (mPreviewRequestListener != null) {
            mPreviewRequestListener.onHideBlackScreenRequested();
        }
    }

    /**
     * projectInfo is handed through as it is; the scale-down request takes no argument.
     */
    public void requestScaleUpAnimation(ProjectInfo projectInfo) {
        if (mPreviewRequestListener != null) {
            mPreviewRequestListener.onScaleUpAnimationRequested(projectInfo);
        }
    }

    public void requestScaleDownAnimation() {
        if (mPreviewRequestListener != null) {
            mPreviewRequestListener.onScaleDownAnimationRequested();
        }
    }

    /**
     * Toast requests follow the same direct-call pattern, using the separate toast listener slot.
     */
    public void requestShowToast(ToastView.MessageType type) {
        if (mToastRequestListener != null) {
            mToastRequestListener.onShowToastRequested(type);
        }
    }

    public void requestHideToast() {
        if (mToastRequestListener != null) {
            mToastRequestListener.onHideToastRequested();
        }
    }

    /**
     * range and measureVerified are relayed unchanged to every FocusInfoCallback on the UI thread;
     * the range is not interpreted here.
     */
    public void onFocusRangeChanged(final int range, final boolean measureVerified) {
        runOnUiThread(new Runnable() {
            public void run() {
                for (CameraAccessor.FocusInfoCallback callback : mFocusInfoCallbacks) {
                    callback.onFocusRangeChanged(range, measureVerified);
                }
            }
        });
    }

    /**
     * Passes the camera id alongside the pose result, so each listener receives both in one call.
     */
    public void onPoseRotationChanged(final CaptureResultNotifier.PoseRotationResult poseRotationResult,
                                      final CameraInfo.CameraId cameraId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.PoseRotationListener listener : mPoseRotationListeners) {
                    listener.onPoseRotationChanged(poseRotationResult, cameraId);
                }
            }
        });
    }

    /**
     * The recording methods share one listener list. Because each event is queued on the UI thread
     * separately, listeners see start, progress, stop, failure and limit events in the order these
     * methods were called from any one thread.
     */
    public void onStartRecording() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.RecordingEventListener listener : mRecordingEventListeners) {
                    listener.onStartRecording();
                }
            }
        });
    }

    public void onStopRecording() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.RecordingEventListener listener : mRecordingEventListeners) {
                    listener.onStopRecording();
                }
            }
        });
    }

    /**
     * progressTimeMillis is forwarded as given; this class does no timing of its own.
     */
    public void onRecordingProgressChanged(final long progressTimeMillis) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.RecordingEventListener listener : mRecordingEventListeners) {
                    listener.onRecordingProgressChanged(progressTimeMillis);
                }
            }
        });
    }

    public void onRecordingFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.RecordingEventListener listener : mRecordingEventListeners) {
                    listener.onRecordingFailed();
                }
            }
        });
    }

    /**
     * Requests the MAX_DURATION_REACHED dialog before notifying listeners. Both go through
     * runOnUiThread, so from a background thread the dialog request is queued first and the
     * listeners run after it.
     */
    public void onMaxDurationReached() {
        showMessageDialog(DialogId.MAX_DURATION_REACHED);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.RecordingEventListener listener : mRecordingEventListeners) {
                    listener.onMaxDurationReached();
                }
            }
        });
    }

    /**
     * Same order as onMaxDurationReached, with the MAX_FILESIZE_REACHED dialog, which is subject
     * to the same checkbox check in showMessageDialog.
     */
    public void onMaxFileSizeReached() {
        showMessageDialog(DialogId.MAX_FILESIZE_REACHED);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.RecordingEventListener listener : mRecordingEventListeners) {
                    listener.onMaxFileSizeReached();
                }
            }
        });
    }

    /**
     * Started and finished are separate posts, so a listener sees onStarted before onFinished only
     * when both are reported from the same thread in that order.
     */
    public void onSwitchCameraStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.SwitchCameraListener listener : mSwitchCameraListeners) {
                    listener.onStarted();
                }
            }
        });
    }

    public void onSwitchCameraFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.SwitchCameraListener listener : mSwitchCameraListeners) {
                    listener.onFinished();
                }
            }
        });
    }

    /**
     * The event carries no value; only the fact that the lock state changed is relayed.
     */
    public void onAwbLockStateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.AwbLockStateChangedListener listener : mAwbLockStateChangedListeners) {
                    listener.onAwbLockStateChanged();
                }
            }
        });
    }

    /**
     * The four project methods each post one loop over the same ProjectInfoListener list; only
     * completion and update carry a ProjectInfo.
     */
    public void onProjectLoadStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.ProjectInfoListener listener : mProjectInfoListeners) {
                    listener.onProjectLoadStarted();
                }
            }
        });
    }

    public void onProjectLoadCompleted(final ProjectInfo newProjectInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.ProjectInfoListener listener : mProjectInfoListeners) {
                    listener.onProjectLoadCompleted(newProjectInfo);
                }
            }
        });
    }

    public void onProjectUpdated(final ProjectInfo updatedProjectInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.ProjectInfoListener listener : mProjectInfoListeners) {
                    listener.onProjectUpdated(updatedProjectInfo);
                }
            }
        });
    }

    public void onProjectLoadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.ProjectInfoListener listener : mProjectInfoListeners) {
                    listener.onProjectLoadFailed();
                }
            }
        });
    }

    /**
     * Only cancels a storage-full dialog still waiting in the handler; a dialog already requested
     * stays, and no listener is told of the mount. Example: a non-immediate FULL at 0 ms schedules
     * the dialog for 2000 ms, and a mount at 1000 ms removes it, so nothing appears.
     */
    public void onStorageMounted() {
        if (mShowStorageFullDialogHandler.hasMessages(MSG_SHOW_STORAGE_FULL_DIALOG)) {
            mShowStorageFullDialogHandler.removeMessages(MSG_SHOW_STORAGE_FULL_DIALOG);
        }
    }

    /**
     * Unmounts are relayed to listeners but, unlike onStorageMounted, leave any pending
     * storage-full message in place; the unmount dialog itself comes from onStorageErrorDetected
     * with REMOVED.
     */
    public void onStorageUnmounted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.StorageStateChangedListener listener : mStorageStateChangedListener) {
                    listener.onStorageUnmounted();
                }
            }
        });
    }

    public void onWbCustomStateChanged(final CaptureResultNotifier.WbCustomStatusResult status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.WbCustomStateChangedListener listener : mWbCustomStateChangedListeners) {
                    listener.onWbCustomStateChanged(status);
                }
            }
        });
    }

    public void onWbCustomPrepareStateChanged(final boolean isPreparing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.WbCustomPrepareStateChangedListener listener :
                        mWbCustomPrepareStateChangedListeners) {
                    listener.onWbCustomPrepareStateChanged(isPreparing);
                }
            }
        });
    }

    /**
     * Later gap changes arrive on the UI thread, while the first value from registration arrives
     * on the registering thread, so a listener may be called on two different threads.
     */
    public void onProperExposureGapChanged(final CaptureResultNotifier.ProperExposureGapResult gapResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.ProperExposureGapChangedListener listener :
                        mProperExposureGapChangedListeners) {
                    listener.onProperExposureGapChanged(gapResult);
                }
            }
        });
    }

    /**
     * Carries no data; capture-session listeners learn only that a capture was requested.
     */
    public void onCaptureRequested() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.CaptureSessionListener listener :
                        mCaptureSessionListener) {
                    listener.onCaptureRequested();
                }
            }
        });
    }

    public void onHistogramChanged(final CaptureResultNotifier.HistogramResult histogramResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.HistogramChangedListener listener :
                        mHistogramChangedListeners) {
                    listener.onHistogramChanged(histogramResult);
                }
            }
        });
    }

    /**
     * zoomRatio is relayed as a float, without clamping.
     */
    public void onZoomChanged(final float zoomRatio) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CameraAccessor.ZoomChangedListener listener :
                        mZoomChangedListener) {
                    listener.onZoomChanged(zoomRatio);
                }
            }
        });
    }

    public void onStorageErrorDetected(StorageType type, Storage.StorageState state, boolean isImmediate) {
        // Logged only when CamLog.VERBOSE is set, although the line is written through CamLog.d.
        if (CamLog.VERBOSE) {
            CamLog.d("onStorageErrorDetected: StorageType = " + type + ", StorageState = " + state);
        }
        switch (state) {
            // For REMOVED and CORRUPT, internal storage gets MEMORY_UNAVAILABLE_FATAL while an
            // external card gets a card-specific dialog; any other storage type gets nothing.
            case REMOVED:
                if (StorageType.INTERNAL == type) {
                    showMessageDialog(DialogId.MEMORY_UNAVAILABLE_FATAL);
                } else if (StorageType.EXTERNAL_CARD == type) {
                    showMessageDialog(DialogId.UNMOUNTED_SD);
                }
                break;
            case CORRUPT:
                if (StorageType.INTERNAL == type) {
                    showMessageDialog(DialogId.MEMORY_UNAVAILABLE_FATAL);
                } else if (StorageType.EXTERNAL_CARD == type) {
                    showMessageDialog(DialogId.MEMORY_UNAVAILABLE);
                }
                break;
            case FULL:
                // At most one storage-full message is pending at a time, and a repeated FULL is
                // dropped while one waits, even if the new report is immediate. Example: a
                // non-immediate FULL at 0 ms schedules the dialog for 2000 ms; an immediate FULL
                // at 500 ms is ignored, so the dialog still appears at 2000 ms unless a mount
                // cancels it first.
                if (!mShowStorageFullDialogHandler.hasMessages(MSG_SHOW_STORAGE_FULL_DIALOG)) {
                    // The storage type rides along as msg.obj so that handleMessage can choose
                    // MEMORY_FULL or MEMORY_FULL_SD.
                    Message msg = mShowStorageFullDialogHandler.obtainMessage(
                            MSG_SHOW_STORAGE_FULL_DIALOG, type);
                    // When isImmediate is true the message is sent with zero delay; it still
                    // passes through the handler's queue instead of showing the dialog inline.
                    int delay = 0;
                    if (!isImmediate) {
                        delay = SHOW_STORAGE_FULL_DIALOG_DELAY_MS;
                    }
                    mShowStorageFullDialogHandler.sendMessageDelayed(msg, delay);
                }
                break;
            // UNAVAILABLE and READ_ONLY share one dialog, and unlike the other cases it does not
            // depend on the storage type.
            case UNAVAILABLE:
                /* FALL THROUGH */
            case READ_ONLY:
                showMessageDialog(DialogId.MEMORY_UNAVAILABLE);
                break;
            // Any other state shows no dialog.
            default:
                break;
        }
    }

    /**
     * Activity.runOnUiThread runs the Runnable at once when called on the UI thread and otherwise
     * posts it to the UI thread's queue, so each event method may return before or after its
     * listeners run, depending on the calling thread.
     */
    private void runOnUiThread(Runnable r) {
        mActivity.runOnUiThread(r);
    }
}
