package com.velnenor.album.cinema.common.idd;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchiveCommon;
import com.velnenor.cinemapro.common.util.CinemaProPreferences;

import java.util.Locale;

/**
 * The IddManager provides application usage info processor.
 *
 * Events are passed as {@link IddEvent} instances wrapping a protobuf GeneratedMessageLite
 * and are handed to the IDD library on a background thread.
 *
 * Make sure the output value is able to be dumped in logcat by using e.g. the {@code toString()}.
 *
 */
public final class IddManager {
    private static final String IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd";
    private static final String IDD_METHOD_NAME = "addEvent";
    public static final String UNKNOWN = "unknown";

    private static IddManager sInstance;

    private Handler mHandler;
    private final String mTag;
    private final boolean mLogEnabled;

    private boolean mIsSupported;
    private boolean mEnableSendIdd = true;

    /**
     * The IDD availability probe runs on the background thread, so the reflective lookup never
     * blocks the caller of init().
     */
    private IddManager(Context context, String tag, boolean logEnabled) {
        mTag = tag;
        mLogEnabled = logEnabled;
        HandlerThread handlerThread = new HandlerThread("IddManagerThread") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Messages are only handled after Looper.loop() starts, which comes after this
                // callback on the same thread. So mIsSupported is set before the first event is
                // handled.
                mIsSupported = isIddSupported();
            }
        };
        handlerThread.start();
        // getLooper() waits until the thread has prepared its looper. It returns null only if the
        // thread is not alive.
        Looper looper = handlerThread.getLooper();
        if (looper == null) {
            handlerThread.quit();
            return;
        }
        mHandler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Events are dropped when IDD is absent from the device, and null payloads are
                // ignored.
                if (mIsSupported && msg.obj != null) {
                    addAppData((IddEvent) msg.obj);
                }
                // Returning true marks every message as handled.
                return true;
            }
        });
    }

    /**
     * Initialize IddManager.
     *
     * @param context The context
     * @param tag The log tag
     * @param logEnabled Whether the logger is enabled
     */
    public static void init(Context context, String tag, boolean logEnabled) {
        // Only the first call creates the instance. Later calls keep the original tag and log
        // flag.
        if (sInstance == null) {
            sInstance = new IddManager(context.getApplicationContext(), tag, logEnabled);
            if (logEnabled) {
                Log.i(tag, "IddManager#init: IDD manager has been initialized.");
            }
        }
        // This is re-read on every init(), so calling init() again after the privacy setting
        // changes turns sending on or off.
        sInstance.mEnableSendIdd = CinemaProPreferences.getPrivacyPolicyValue(context);
    }

    /**
     * Send IDD event.
     *
     * @param event The event data wrapper.
     */
    public static void send(IddEvent event) {
        // Events sent before init(), or while sending is disabled, are dropped without a log.
        if (sInstance != null) {
            if (!sInstance.mEnableSendIdd) {
                return;
            }
            sInstance.sendInternal(event);
        }
    }

    /**
     * Log a message to logcat.
     * @param message The message to logging
     */
    public static void log(String message) {
        if (sInstance != null) {
            sInstance.logInternal(message);
        }
    }

    /**
     * get IDD application screen name.
     *
     * @param screenName The screen
     * @return The Probe screen name
     */
    public static CinemaArchiveCommon.ScreenName getProbeScreenName(@NonNull String screenName) {
        // The input is lower-cased before matching, so "TOP" and "top" map alike. Any unlisted
        // name, including UNKNOWN, yields ScreenName.UNKNOWN.
        switch (screenName.toLowerCase(Locale.ROOT)) {
            case "top" :
                return CinemaArchiveCommon.ScreenName.TOP;
            case "cinema_camera" :
                return CinemaArchiveCommon.ScreenName.CAMERA;
            case "album_drawer" :
                return CinemaArchiveCommon.ScreenName.ALBUM;
            case "project_list" :
                return CinemaArchiveCommon.ScreenName.PROJECT_LIST;
            case "project_picker" :
                return CinemaArchiveCommon.ScreenName.PROJECT_PICKER;
            case "clip_list" :
                return CinemaArchiveCommon.ScreenName.CLIP_LIST;
            case "clip_screen_grab_list" :
                return CinemaArchiveCommon.ScreenName.CLIP_SCREEN_GRAB_LIST;
            case "final_film_list" :
                return CinemaArchiveCommon.ScreenName.FINAL_FILM_LIST;
            case "final_film_screen_grab_list" :
                return CinemaArchiveCommon.ScreenName.FINAL_FILM_SCREEN_GRAB_LIST;
            case "clip_player" :
                return CinemaArchiveCommon.ScreenName.CLIP_PLAYER;
            case "clip_screen_grab_player" :
                return CinemaArchiveCommon.ScreenName.CLIP_SCREEN_GRAB_PLAYER;
            case "final_film_player" :
                return CinemaArchiveCommon.ScreenName.FINAL_FILM_PLAYER;
            case "final_film_screen_grab_player" :
                return CinemaArchiveCommon.ScreenName.FINAL_FILM_SCREEN_GRAB_PLAYER;
            case "clip_editor" :
                return CinemaArchiveCommon.ScreenName.CLIP_EDITOR;
            case "final_film_editor" :
                return CinemaArchiveCommon.ScreenName.FINAL_FILM_EDITOR;
            case "app_shortcut" :
                return CinemaArchiveCommon.ScreenName.APP_SHORTCUT;
            case UNKNOWN :
            default :
                return CinemaArchiveCommon.ScreenName.UNKNOWN;
        }
    }

    /**
     * get IDD application content type.
     *
     * @param contentType The content type
     * @return The Probe content type
     */
    public static CinemaArchiveCommon.ContentType getProbeContentType(@NonNull String contentType) {
        // Matching is case-insensitive as in getProbeScreenName(). Unlisted types yield
        // CONTENTTYPE_UNKNOWN.
        switch (contentType.toLowerCase(Locale.ROOT)) {
            case "clip" :
                return CinemaArchiveCommon.ContentType.CLIP;
            case "final_film" :
                return CinemaArchiveCommon.ContentType.FINAL_FILM;
            case "clip_screen_grab" :
                return CinemaArchiveCommon.ContentType.CLIP_SCREEN_GRAB;
            case "final_film_screen_grab" :
                return CinemaArchiveCommon.ContentType.FINAL_FILM_SCREEN_GRAB;
            case "project" :
                return CinemaArchiveCommon.ContentType.PROJECT;
            case UNKNOWN :
            default :
                return CinemaArchiveCommon.ContentType.CONTENTTYPE_UNKNOWN;
        }
    }

    private void sendInternal(IddEvent event) {
        // There is only one message kind, and the handler ignores msg.what. Events are handled on
        // IddManagerThread in the order they are sent.
        mHandler.obtainMessage(0, event).sendToTarget();
    }

    private boolean isIddSupported() {
        try {
            // Checks for addEvent(Object) by reflection. LinkageError covers a class that is
            // present at build time but missing or unloadable on the device.
            Class.forName(IDD_CLASS_NAME).getMethod(IDD_METHOD_NAME, Object.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            if (mLogEnabled) {
                Log.i(mTag, "IddManager#isIddSupported: IDD not supported.");
            }
            return false;
        }
    }

    private void addAppData(IddEvent event) {
        try {
            Idd.addEvent(event.getProbeEvent());
            if (mLogEnabled) {
                Log.d(mTag, event.getProbeDump());
            }
        } catch (NoClassDefFoundError e) {
            // Adding the event and dumping it share one try-catch block, so a missing
            // IDD class is handled for both.
            if (mLogEnabled) {
                Log.e(mTag, Log.getStackTraceString(e));
            }
        } catch (RuntimeException e) {
            // Runtime failures from IDD are ignored.
        }
    }
    private void logInternal(String string) {
        if (mLogEnabled) {
            Log.i(mTag, string);
        }
    }
}
