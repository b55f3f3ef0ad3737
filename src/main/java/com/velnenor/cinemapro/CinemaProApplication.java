/*
 * Creates the storage, the user settings loader and the camera device handler in parallel during
 * startup and hands each out through a getter that waits until it exists. Each creation task runs
 * on its own executor: it assigns its field, shuts that executor down from a separate thread, and
 * then sets its Future field to null so later getters skip waiting. The storage task also
 * registers a lifecycle callback that pauses the storage when the last resumed CinemaProActivity
 * pauses and resumes it when the first one resumes. The static context is set in the constructor
 * so it is available before onCreate builds the executors.
 */
package com.velnenor.cinemapro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.cameracommon.storage.Storage;
import com.sonyericsson.cameracommon.storage.StorageImpl;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.parameter.UserSettingsLoaderImpl;
import com.velnenor.cinemapro.setting.CinemaSettingsMigrator;
import com.velnenor.cinemapro.setting.UserSettingsLoader;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * The Application class of this application.
 */
public class CinemaProApplication extends Application {

    /**
     * Prefix for the executor names; joined with the suffixes below it gives names such as
     * "SETUP__STORAGE", with two underscores.
     */
    private static final String THREAD_NAME = "SETUP_";

    /**
     * TAG name of this class.
     */
    public static final String TAG = "CinemaProApplication";
    /**
     * Built from the main looper when the class loads, so it posts to the UI thread whichever
     * thread first touches the class.
     */
    private static final Handler sUiThreadHandler = new Handler(Looper.getMainLooper());

    private UserSettingsLoaderImpl mUserSettingsLoader;
    private CameraDeviceHandler mCameraDeviceHandler;

    private StorageImpl mStorage;
    private static Context sContext;

    /**
     * Volatile because the creation tasks null these fields on their own threads while the getters
     * read them on other threads; a non-null value means creation may still be running.
     */
    private volatile Future mCreateUserSettingsLoaderTask;
    private volatile Future mCreateStorageTask;
    private volatile Future mCreateCameraDeviceTask;

    /**
     * The interface for setting Activity#onPause/Activity#onResume triggered
     * operation on CinemaProApplication.onCreate.
     */
    public interface Pausable {

        /**
         * pause the object. This method should be called after Activity#onPause
         * called.
         */
        void pause();

        /**
         * restart the paused object. This method should be called after
         * Activity#onResume called.
         */
        void resume();

    }

    /**
     * Constructor.
     */
    public CinemaProApplication() {
        // Done in the constructor, before onCreate, so getContext() is non-null when onCreate
        // passes it to ThreadUtil.buildExecutor and when the tasks read sContext.
        setApplicationContext(this);
    }

    /**
     * @return the handler of the main thread.
     */
    public final static Handler getUiThreadHandler() {
        return sUiThreadHandler;
    }

    @Override
    public void onCreate() {
        PerfLog.APPLICATION_ON_CREATE.begin();

        if (CamLog.DEBUG) {
            CamLog.d("onCreate() : E");
        }

        // Read the platform and camera capabilities, which CinemaProActivity waits for.
        PlatformCapability.prepareAsync(null);

        // Create each component in the background on its own executor.
        ExecutorService executor = ThreadUtil.buildExecutor(getContext(), THREAD_NAME + "_STORAGE");
        // If the task finishes before this assignment, the field keeps a completed Future instead
        // of null, and the getter's get() then returns at once.
        mCreateStorageTask = executor.submit(new CreateStorageThread(executor));

        executor = ThreadUtil.buildExecutor(getContext(), THREAD_NAME + "_LOADER");
        mCreateUserSettingsLoaderTask = executor.submit(
                new CreateUserSettingsLoaderThread(executor));

        executor = ThreadUtil.buildExecutor(getContext(), THREAD_NAME + "_DEVICE");
        mCreateCameraDeviceTask = executor.submit(new CreateCameraDeviceThread(executor));

        // Migrate the old settings.
        CinemaSettingsMigrator.migrate();

        super.onCreate();

        if (CamLog.DEBUG) {
            CamLog.d("onCreate() : X");
        }
        PerfLog.APPLICATION_ON_CREATE.end();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The components are made in the background; each getter waits until its own exists.
        getUserSettingsLoader().release();
        // Called only for its wait; mStorage is read directly once creation has finished.
        getStorage();
        mStorage.close();
        getCameraDevice().release();
    }

    /**
     * Creates the camera device handler off the main thread and then retires its executor, which
     * is used for this single task.
     */
    private class CreateCameraDeviceThread implements Callable {

        private ExecutorService mService;

        public CreateCameraDeviceThread(ExecutorService service) {
            mService = service;
        }

        @Override
        public String call() {
            mCameraDeviceHandler = new CameraDeviceHandler(sContext);
            // Shutting down stops the executor from accepting further tasks and lets this task
            // finish normally.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mService.shutdown();
                }
            }).start();

            // Cleared only after the handler field is set, so a getter that reads null can return
            // the handler without waiting.
            mCreateCameraDeviceTask = null;

            return null;
        }
    }

    private class CreateUserSettingsLoaderThread implements Callable {

        private ExecutorService mService;

        public CreateUserSettingsLoaderThread(ExecutorService service) {
            mService = service;
        }

        @Override
        public String call() {
            mUserSettingsLoader = new UserSettingsLoaderImpl(sContext);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mService.shutdown();
                }
            }).start();

            mCreateUserSettingsLoaderTask = null;
            return null;
        }

    }

    private class CreateStorageThread implements Callable {

        private ExecutorService mService;

        public CreateStorageThread(ExecutorService service) {
            mService = service;
        }

        @Override
        public String call() {
            // The storage is opened before it is registered as a Pausable, so pause and resume
            // only ever reach an opened storage.
            mStorage = new StorageImpl();
            mStorage.open(getApplicationContext());
            List<Pausable> pausables = new ArrayList<Pausable>();
            pausables.add(mStorage);
            registerActivityLifecycleCallbacks(new ActivityLifeCycleCallbackImpl(pausables));

            new Thread(new Runnable() {

                @Override
                public void run() {
                    mService.shutdown();
                }
            }).start();

            mCreateStorageTask = null;

            return null;
        }

    }

    /**
     * Keeps the resumed CinemaProActivity instances and calls the Pausables only when that count
     * moves between zero and non-zero. Example: A resumes (empty, resume all, list [A]); B resumes
     * ([A, B], no call); A pauses ([B], no call); B pauses (empty, pause all).
     */
    private static class ActivityLifeCycleCallbackImpl implements ActivityLifecycleCallbacks {
        List<Activity> mForegroundActivity;
        List<Pausable> mPausables;

        public ActivityLifeCycleCallbackImpl(List<Pausable> pausables) {
            mForegroundActivity = new LinkedList<Activity>();
            mPausables = pausables;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Other activities in the process never affect the pause state.
            if (!(activity instanceof CinemaProActivity)) {
                return;
            }
            mForegroundActivity.remove(activity);
            if (mForegroundActivity.isEmpty()) {
                for (Pausable pausable : mPausables) {
                    pausable.pause();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!(activity instanceof CinemaProActivity)) {
                return;
            }
            // Checked before adding, so only the first resumed activity triggers resume.
            if (mForegroundActivity.isEmpty()) {
                for (Pausable pausable : mPausables) {
                    pausable.resume();
                }
            }
            mForegroundActivity.add(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

    }

    /**
     * Get application context.
     *
     * @return The application context
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Set application context.
     *
     * @param context
     *            the context.
     */
    private static void setApplicationContext(Context context) {
        sContext = context;
    }

    /**
     * Get UserSettingLoader.
     *
     * @return The UserSettingLoader
     */
    public UserSettingsLoader getUserSettingsLoader() {
        // The task clears the field itself when done, so read it only once.
        Future task = mCreateUserSettingsLoaderTask;
        if (task != null) {
            try {
                // Blocks the caller, which may be the UI thread, until creation finishes; on
                // failure or interruption the error is logged and the field is returned as it
                // stands, possibly null.
                task.get();
            } catch (Exception e) {
                CamLog.e("failed create UserSettingLoader", e);
            }
        }
        return mUserSettingsLoader;
    }

    Storage getStorage() {
        Future task = mCreateStorageTask;
        // Same wait as getUserSettingsLoader; onTerminate relies on it before closing mStorage.
        if (task != null) {
            try {
                task.get();
            } catch (Exception ex) {
                CamLog.e("failed create storage", ex);
            }
        }
        return mStorage;
    }

    CameraDeviceHandler getCameraDevice() {
        Future task = mCreateCameraDeviceTask;
        // Same wait as getUserSettingsLoader; onTerminate relies on it before releasing the camera
        // device handler.
        if (task != null) {
            try {
                task.get();
            } catch (Exception ex) {
                CamLog.e("failed create camera device", ex);
            }
        }
        return mCameraDeviceHandler;
    }

}
