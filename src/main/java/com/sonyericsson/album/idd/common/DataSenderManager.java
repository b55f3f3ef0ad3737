/*
 * Forwards probe events to the Idd API on a single background handler thread owned by an eagerly
 * created singleton. Callers post messages from any thread; the handler thread alone owns the
 * pending-event queue and the support flag. Events sent before the init message is handled are
 * held in that queue. Init then checks by reflection whether Idd is present, and either replays
 * the queue in order or tears the thread down, after which every post is dropped. The two lookup
 * methods turn case-insensitive screen and content names into probe enum values.
 */
package com.sonyericsson.album.idd.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchiveCommon.ContentType;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchiveCommon.ScreenName;

import java.util.LinkedList;
import java.util.Locale;

public final class DataSenderManager {
    public static final String UNKNOWN = "unknown";
    private static final String LOG_TAG = DataSenderManager.class.getSimpleName();
    /**
     * Created when the class loads, so the handler thread starts as soon as the class is first
     * used.
     */
    private static final DataSenderManager sInstance = new DataSenderManager();
    /**
     * Guards mHandler and mHandlerThread, because the handler thread nulls both out when Idd is
     * unsupported.
     */
    private static final Object sLock = new Object();
    private DataHandler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Read without the lock; when false, sendEvent drops events instead of queuing them.
     */
    private boolean mEnableSendIdd = true;

    private DataSenderManager() {
        mHandlerThread = new HandlerThread("DataSenderManagerThread");
        mHandlerThread.start();
        // getLooper blocks until the thread has prepared its looper, and returns null only if the
        // thread is not alive.
        Looper looper = mHandlerThread.getLooper();
        if (looper != null) {
            mHandler = new DataHandler(looper);
        } else {
            // Without a looper the manager stays inert: init and sendEvent see a null handler and
            // do nothing.
            Log.e(LOG_TAG, "Could not start thread");
            mHandler = null;
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    public static DataSenderManager getInstance() {
        return sInstance;
    }

    /**
     * Only posts the context; the support check runs later on the handler thread, and only the
     * first message carrying a non-null context has any effect.
     */
    public void init(Context context) {
        synchronized (sLock) {
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(DataHandler.INIT_MESSAGE, context));
            }
        }
    }

    /**
     * Posting is asynchronous: before init is handled the event is queued, and after a failed
     * check it is discarded because the handler is gone.
     */
    public void sendEvent(IddEvent event) {
        if (!mEnableSendIdd) {
            return;
        }

        synchronized (sLock) {
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(DataHandler.SEND_DATA_MESSAGE, event));
            }
        }
    }

    public void setIddEnabled(boolean enableSendIdd) {
        mEnableSendIdd = enableSendIdd;
    }

    /**
     * Matching ignores case through Locale.ROOT, so "Clip_List" gives CLIP_LIST, and any unlisted
     * name gives UNKNOWN. screenName must not be null, since toLowerCase is called on it.
     */
    public ScreenName getProbeScreenName(String screenName) {
        switch (screenName.toLowerCase(Locale.ROOT)) {

            case "album_drawer": {
                return ScreenName.ALBUM;
            }

            case "app_shortcut": {
                return ScreenName.APP_SHORTCUT;
            }

            case "cinema_camera": {
                return ScreenName.CAMERA;
            }

            case "top": {
                return ScreenName.TOP;
            }

            case "project_list": {
                return ScreenName.PROJECT_LIST;
            }

            case "project_picker": {
                return ScreenName.PROJECT_PICKER;
            }

            case "clip_list": {
                return ScreenName.CLIP_LIST;
            }

            case "clip_screen_grab_list": {
                return ScreenName.CLIP_SCREEN_GRAB_LIST;
            }

            case "final_film_list": {
                return ScreenName.FINAL_FILM_LIST;
            }

            case "final_film_screen_grab_list": {
                return ScreenName.FINAL_FILM_SCREEN_GRAB_LIST;
            }

            case "clip_player": {
                return ScreenName.CLIP_PLAYER;
            }

            case "clip_screen_grab_player": {
                return ScreenName.CLIP_SCREEN_GRAB_PLAYER;
            }

            case "final_film_player": {
                return ScreenName.FINAL_FILM_PLAYER;
            }

            case "final_film_screen_grab_player": {
                return ScreenName.FINAL_FILM_SCREEN_GRAB_PLAYER;
            }

            case "clip_editor": {
                return ScreenName.CLIP_EDITOR;
            }

            case "final_film_editor": {
                return ScreenName.FINAL_FILM_EDITOR;
            }

            case UNKNOWN: {
                return ScreenName.UNKNOWN;
            }
            default:
                return ScreenName.UNKNOWN;
        }
    }

    /**
     * Same scheme as getProbeScreenName: "FINAL_FILM" lowers to "final_film" and maps to
     * FINAL_FILM, while anything unlisted, including UNKNOWN, maps to CONTENTTYPE_UNKNOWN.
     */
    public ContentType getProbeContentType(String contentType) {
        switch (contentType.toLowerCase(Locale.ROOT)) {
            case "clip": {
                return ContentType.CLIP;
            }
            case "final_film": {
                return ContentType.FINAL_FILM;
            }
            case "clip_screen_grab": {
                return ContentType.CLIP_SCREEN_GRAB;
            }
            case "final_film_screen_grab": {
                return ContentType.FINAL_FILM_SCREEN_GRAB;
            }
            case "project": {
                return ContentType.PROJECT;
            }
            case UNKNOWN:
            default:
                return ContentType.CONTENTTYPE_UNKNOWN;
        }
    }

    public void log(String data) {
        Log.i(LOG_TAG, data);
    }

    private class DataHandler extends Handler {
        public static final int INIT_MESSAGE = 100;
        public static final int SEND_DATA_MESSAGE = 200;
        private static final String IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd";
        private static final String IDD_METHOD_NAME = "addEvent";
        /**
         * Events that arrived before the support check; touched only on the handler thread.
         */
        private final LinkedList<IddEvent> mEventQueue = new LinkedList<>();
        /**
         * Three states: null until an INIT message runs the check, then true or false from then
         * on.
         */
        private Boolean sIddSupport = null;


        public DataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_MESSAGE: {
                    // The null test means only the first INIT with a context runs the check; later
                    // ones are ignored.
                    if (sIddSupport == null && msg.obj != null) {
                        sIddSupport = initInternal((Context)msg.obj);
                        if (sIddSupport) {
                            // Re-post queued events ahead of anything else, keeping their order
                            IddEvent data;
                            // pollLast with front insertion keeps the order: a queue of A,B,C
                            // posts C, then B ahead of it, then A, leaving A,B,C at the front.
                            while((data = mEventQueue.pollLast()) != null) {
                                sendMessageAtFrontOfQueue(obtainMessage(SEND_DATA_MESSAGE, data));
                            }
                        }
                    }
                    break;
                }

                case SEND_DATA_MESSAGE: {
                    if (msg.obj == null) {
                        return;
                    }
                    IddEvent data = (IddEvent) msg.obj;
                    if (sIddSupport == null) {
                        // Held until INIT decides; offer appends, so arrival order is kept.
                        mEventQueue.offer(data);
                    } else if (sIddSupport) {
                        // A failure on one event is logged and does not stop later messages.
                        try {
                            String dump = data.getProbeDump();
                            Log.d(LOG_TAG, dump);
                            Idd.addEvent(data.getProbeEvent());
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "IDDException: " + e);
                        }
                    }
                    break;
                }

                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }

        /**
         * When unsupported, clears pending messages and quits the thread under sLock, so the
         * public methods then see a null handler. The queue is emptied because it will not be
         * replayed.
         */
        private Boolean initInternal(Context context) {
            Boolean iddSupport = new Boolean(checkIddSupportedPlatform());
            if (!iddSupport) {
                synchronized (sLock) {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandlerThread.quit();
                    mHandlerThread = null;
                    mHandler = null;
                }
                mEventQueue.clear();
            }
            return new Boolean(iddSupport);
        }

        /**
         * Looks up Idd.addEvent(Object) by reflection. A missing class, a missing method or a
         * linkage failure means unsupported, while any other throwable is logged and rethrown.
         */
        private boolean checkIddSupportedPlatform() {
            boolean result = false;
            try {
                Class<?> clazz = Class.forName(IDD_CLASS_NAME);
                clazz.getMethod(IDD_METHOD_NAME, new Class<?>[] { Object.class });
                result = true;
            } catch (ClassNotFoundException
                    | LinkageError
                    | NoSuchMethodException ignore) {
                Log.d(LOG_TAG, "Not supported");
            } catch (Throwable t) {
                Log.d(LOG_TAG, "Not supported");
                throw t;
            }
            return result;
        }
    }
}
