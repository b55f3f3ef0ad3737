package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.cinemapro.common.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/**
 * This class represents user preferences.
 */
public class UserSetting implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String THREAD_NAME = "UserSetting";

    /**
     * Listener for first loaded event.
     */
    public interface OnFirstLoadedListener {
        /**
         * Called when UserSetting loads first time.
         *
         * @param setting This class
         */
        void onFirstLoaded(UserSetting setting);
    }

    /**
     * Listener for setting changed.
     */
    public interface UserSettingListener {
        /**
         * Called when a preference changes.
         */
        void onSharedPreferenceChanged(String key);
    }

    /**
     * This enum represents play mode.
     */
    public enum PlayMode {
        PLAY_MODE_ONE,
        PLAY_MODE_SEQUENTIAL,
        PLAY_MODE_SEQUENTIAL_REPEAT,
        PLAY_MODE_ONE_REPEAT;

        /**
         * valueOf throws IllegalArgumentException for a stored string that matches no constant.
         */
        public static PlayMode getPlayMode(String key) {
            return PlayMode.valueOf(key);
        }
    }

    /**
     * Process-wide singleton. The first caller's Context is kept for the life of the process.
     */
    private static UserSetting sInstance;
    /**
     * Guards creation only; the fields are guarded by the instance monitor.
     */
    private static Object sLock = new Object();

    private final Context mContext;
    private SharedPreferences mSharedPrfs;

    private ExecutorService mSettingExecutor;

    private final List<UserSettingListener> mUserSettingListenerList = new ArrayList<>();
    private final List<OnFirstLoadedListener> mOnFirstLoadedListenerList = new ArrayList<>();
    private boolean mIsLoaded;

    private String mPlayMode = PlayMode.PLAY_MODE_ONE.toString();
    private SubtitleSetting mSubtitleSetting = new SubtitleSetting.Builder().build();
    private boolean mIsOpenPlayerControllerExpand;
    private boolean mIsUserSettingLoaded;
    private final CountDownLatch mReadWaitLatch = new CountDownLatch(1);
    private Handler mHandler = new Handler(Looper.getMainLooper());


    private UserSetting(Context context) {
        mContext = context;

        mSettingExecutor = ThreadUtil.buildExecutor(mContext.getApplicationContext(), THREAD_NAME);

        readAsync();
    }

    /**
     * Get instance of UserSetting.
     *
     * @param context Context
     * @return UserSetting instance
     */
    public static UserSetting getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new UserSetting(context);
            }
            return sInstance;
        }
    }

    private void readAsync() {
        mSettingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Holding the instance lock while reading makes the synchronized getters and
                // writers wait until all values are read, so they never see half-loaded state.
                synchronized (UserSetting.this) {
                    mSharedPrfs = mContext.getSharedPreferences(
                            "VIDEO_USER_PREFERENCES", Context.MODE_PRIVATE);

                    mSharedPrfs.registerOnSharedPreferenceChangeListener(UserSetting.this);
                    readValues(mSharedPrfs);
                    // The latch opens on the main thread. ensureLoaded() called on the main thread
                    // before this post runs would therefore never return.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mReadWaitLatch.countDown();
                            onLoaded();
                        }
                    });
                }
            }

            private void readValues(SharedPreferences prfs) {
                mPlayMode = prfs.getString("play_mode_prefs",
                        PlayMode.PLAY_MODE_ONE.toString());

                SubtitleSetting.Builder subtitleSettingBuilder = mSubtitleSetting.buildUpon();
                subtitleSettingBuilder.read(prfs);
                mSubtitleSetting = subtitleSettingBuilder.build();

                mIsOpenPlayerControllerExpand = prfs.getBoolean(
                        "is_open_player_controller_expand_prefs", false);
                // Set on the worker before the latch opens, so isLoaded() can be true while
                // ensureLoaded() still blocks and first-load listeners have not run.
                mIsUserSettingLoaded = true;
            }
        });
    }

    /**
     * Write value asynchronously.
     *
     * @param key Preference key
     * @param value Preference value
     */
    public synchronized void writeAsync(String key, boolean value) {
        // Unknown keys throw before any state changes.
        if ("is_open_player_controller_expand_prefs".equals(key)) {
            mIsOpenPlayerControllerExpand = value;
        } else if (mSubtitleSetting.isUpdate(key)) {
            mSubtitleSetting = mSubtitleSetting.update(key, value);
        } else {
            throw new IllegalArgumentException("writeAsync(" + key + ") does not supported!");
        }

        // Before the background read obtains preferences, they are obtained here so the value is
        // stored and the read that follows sees it.
        SharedPreferences prfs = mSharedPrfs;
        if (prfs == null) {
            prfs = mContext.getSharedPreferences("VIDEO_USER_PREFERENCES", Context.MODE_PRIVATE);
        }
        prfs.edit().putBoolean(key, value).apply();
    }

    /**
     * Write play mode value asynchronously.
     *
     * @param key Preference key
     * @param value Preference value
     */
    public synchronized void writePlayModeAsync(String key, PlayMode value) {
        // Any key other than play_mode_prefs throws before mPlayMode changes.
        if (!"play_mode_prefs".equals(key)) {
            throw new IllegalArgumentException("writePlayModeAsync(" + key + ") does not supported!");
        }

        mPlayMode = value.toString();
        SharedPreferences prfs = mSharedPrfs;
        if (prfs == null) {
            prfs = mContext.getSharedPreferences("VIDEO_USER_PREFERENCES", Context.MODE_PRIVATE);
        }
        prfs.edit()
                .putString(key, mPlayMode)
                .apply();
    }

    /**
     * Ensure settings are loaded.
     */
    public boolean ensureLoaded() {
        // Returns false only if interrupted. The exception clears the interrupt flag, which is not
        // set again.
        try {
            mReadWaitLatch.await();
            return true;
        } catch (InterruptedException e) {
            /*ignore*/
        }
        return false;
    }

    /**
     * Get value which represents user setting load state.
     *
     * @return load state true if loaded
     */
    public synchronized boolean isLoaded() {
        return mIsUserSettingLoaded;
    }

    /**
     * Get current play mode.
     *
     * @return PlayMode
     */
    public synchronized PlayMode getPlayMode() {
        return PlayMode.getPlayMode(mPlayMode);
    }

    /**
     * Get subtitle settings from user preference.
     *
     * @return SubtitleSetting
     */
    public synchronized SubtitleSetting getSubtitleSetting() {
        return mSubtitleSetting;
    }

    /**
     * Get whether player controller is expanded from user preference.
     *
     * @return state of player controller.
     */
    public synchronized boolean isOpenPlayerControllerExpand() {
        return mIsOpenPlayerControllerExpand;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        notifyonSharedPreferenceChanged(sharedPreferences, key);
    }

    /**
     * The list is copied under the lock so listeners may add or remove themselves during the
     * callback.
     */
    private void notifyonSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        List<UserSettingListener> listeners;
        synchronized (mUserSettingListenerList) {
            listeners = new ArrayList<>(mUserSettingListenerList);
        }
        for (UserSettingListener listener : listeners) {
            listener.onSharedPreferenceChanged(key);
        }
    }

    private void onLoaded() {
        List<OnFirstLoadedListener> listeners;
        // Uses the same lock as addFirstLoadListener, so each listener is notified exactly once:
        // it is either in this copy or sees mIsLoaded as true.
        synchronized (UserSetting.this) {
            mIsLoaded = true;
            listeners = new ArrayList<>(mOnFirstLoadedListenerList);
        }
        for (OnFirstLoadedListener listener : listeners) {
            if (listener != null) {
                listener.onFirstLoaded(UserSetting.this);
            }
        }
    }

    /**
     * Add listener that invoked when settings changed.
     * @param listener UserSettingListener
     */
    public void addListener(UserSettingListener listener) {
        synchronized (mUserSettingListenerList) {
            mUserSettingListenerList.add(listener);
        }
    }

    /**
     * Remove listener that invoked when settings changed.
     * @param listener UserSettingListener
     */
    public void removeListener(UserSettingListener listener) {
        synchronized (mUserSettingListenerList) {
            mUserSettingListenerList.remove(listener);
        }
    }

    /**
     * Add listener that invoked when settings loaded.
     * @param listener OnFirstLoadedListener
     */
    public void addFirstLoadListener(final OnFirstLoadedListener listener) {
        boolean loaded;
        synchronized (UserSetting.this) {
            loaded = mIsLoaded;
            mOnFirstLoadedListenerList.add(listener);
        }
        if (loaded && listener != null) {
            // Posted so the callback always arrives on the main thread, as with onLoaded. The
            // listener stays in the list afterwards.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFirstLoaded(UserSetting.this);
                }
            });
        }
    }

    /**
     * Remove listener that invoked when settings loaded.
     * @param listener OnFirstLoadedListener
     */
    public void removeFirstLoadListener(OnFirstLoadedListener listener) {
        // A callback already posted by addFirstLoadListener still runs.
        synchronized (UserSetting.this) {
            mOnFirstLoadedListenerList.remove(listener);
        }
    }
}
