/*
 * Android service that joins several video files, in the order given, into one MPEG-4 output
 * through MediaMuxer, running queued jobs one at a time on a single-thread executor while in the
 * foreground. start() packs the destination, sources, optional format filter, notification content
 * intent and storage type into an intent. onStartCommand queues doCombineVideos, which checks free
 * space, then has combineVideos and combineVideosImpl copy each source's samples through
 * outputVideoFile with timestamps shifted by an accumulated offset. Progress, completion and
 * errors go to binder listeners, and mTag, mProgress and mTotal keep the last progress so that a
 * newly added listener gets it at once. Cancelling sets mCancelled, which the worker checks before
 * each source and each sample.
 */
package com.velnenor.album.cinema.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.OperationCanceledException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.content.MimeTypeFilter;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.ServiceCommandManager;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.event.IddCombineActionEvent;
import com.velnenor.album.cinema.util.NotificationUtils;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.idd.value.IddCombineEventType;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;
import com.velnenor.providers.media.ExtensionApi;
import com.velnenor.providers.media.SpecialType;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoCombineService extends Service {

    /**
     * Action to combine video files.
     */
    private static final String ACTION_COMBINE_FILES =
            "com.velnenor.album.cinema.intent.action.COMBINE_FILES";

    /**
     * Extra for specifies the video files to combine.
     */
    private static final String EXTRA_INPUT_FILES_URI =
            "com.velnenor.album.cinema.intent.extra.INPUT_FILES";

    /**
     * Combined video file format.
     */
    private static final String EXTRA_INPUT_FORMAT =
            "com.velnenor.album.cinema.intent.extra.FORMAT";

    /**
     * Combined video file storage type;
     */
    public static final String EXTRA_STORAGE_TYPE =
            "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE";

    /**
     * Specifies the tag of the task.
     */
    private static final String EXTRA_TASK_TAG =
            "com.velnenor.album.cinema.intent.extra.TASK_TAG";

    /**
     * Specifies the intent of Content to be linked with the progress notification.
     */
    private static final String EXTRA_CONTENT_INTENT =
            "com.velnenor.album.cinema.intent.extra.CONTENT_INTENT";

    /**
     * The progress maximum.
     */
    public static final int MAX_PERCENT = 100;

    /**
     * Capacity of the one ByteBuffer reused for every sample read from every source of a job; each
     * read fills it from offset 0.
     */
    private static final int BUFFER_SIZE = 4 * 1024 * 1024;

    /**
     * Copy-on-write so the notify loops on the worker thread can iterate while binder threads add
     * or remove listeners.
     */
    private final List<VideoCombineChangeListener> mListener = new CopyOnWriteArrayList<>();

    /**
     * Tags of jobs that are queued or running: added in onStartCommand, removed by the worker, so
     * the set must allow concurrent access.
     */
    private final Set<String> mTaskTags = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Hands out one Command per start request; its done() is called when that request's work ends.
     */
    private ServiceCommandManager mServiceCommandManager;

    /**
     * Single thread: jobs run one after another in submission order, so only one job at a time
     * touches the progress and size fields.
     */
    private ExecutorService mExecutor;

    // Intermediate progress percent at last notification.
    private int mProgress;

    // Maximum progress percent.
    private int mTotal;

    // Tag of task in progress.
    private String mTag;

    /**
     * Set by the binder cancel() and read by throwIfCancelled; the worker clears it before and
     * after each job, so a cancel only affects the job running at the time.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();

    /** Minimum usable space required in addition to the input size, in bytes. (5 MiB) */
    private static final int MIN_REQUIRED_USABLE_SPACE = 5 * 1024 * 1024;

    /** Written bytes between reposts of the progress notification. */
    private static final int NOTIFICATION_REPOST_SIZE = 100 * 1024 * 1024;

    private static final String THREAD_GET_STAT_FS = "GetStatFs";
    /**
     * Milliseconds getStatFs waits for the free-space query before giving up and returning null.
     */
    public static final int TIMEOUT_GET_STATFS = 3500;

    /**
     * General error.
     */
    public static final int ERROR = -1;

    /**
     * Storage full.
     */
    public static final int ERROR_STORAGE_FULL = -2;

    /**
     * Sum of all source sizes in bytes, the denominator of the progress percent.
     */
    private long mTotalFileSize;

    /**
     * Bytes of samples read so far across all sources of the job, counted even for samples that
     * are then not written.
     */
    private long mTotalWrittenSize;

    /**
     * Binder handed to bound clients; its calls run on binder threads, not on the worker.
     */
    private final IVideoCombineService.Stub mBinder = new IVideoCombineService.Stub() {

        @Override
        public void addListener(VideoCombineChangeListener listener) {
            // Skips a listener that is already registered, so it never gets each callback twice.
            if (!mListener.contains(listener)) {
                mListener.add(listener);
            }
            // Notify progress to listener at new registration.
            notifyProgress(mTag, mProgress, mTotal);
        }

        @Override
        public void removeListener(VideoCombineChangeListener listener) {
            mListener.remove(listener);
        }

        @Override
        public void cancel() {
            // Only raises the flag; the worker stops at its next check, before the next source or
            // the next sample.
            mCancelled.set(true);
        }

        @Override
        public boolean isCombining() {
            // True from onStartCommand until the job's runnable ends, so a job still waiting in
            // the queue also counts.
            return !mTaskTags.isEmpty();
        }
    };

    /**
     * The destination travels as the intent data and the rest as extras; onStartCommand reads them
     * back with the same keys.
     */
    public static void start(Context context,
                             String tag, Bundle format,
                             Uri dest, ArrayList<Uri> sources,
                             PendingIntent content,
                             StorageType storageType) {
        Intent intent = new Intent(context, VideoCombineService.class);
        intent.setAction(ACTION_COMBINE_FILES);
        intent.setData(dest);
        intent.putExtra(EXTRA_TASK_TAG, tag);
        intent.putExtra(EXTRA_INPUT_FORMAT, format);
        intent.putParcelableArrayListExtra(EXTRA_INPUT_FILES_URI, sources);
        intent.putExtra(EXTRA_CONTENT_INTENT, content);
        intent.putExtra(EXTRA_STORAGE_TYPE, storageType);
        // The service itself enters the foreground only when the worker picks the job up.
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IddManager.init(getApplicationContext(), "AlbumCinema[ IDD]", false);
        mServiceCommandManager = new ServiceCommandManager(this);
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no action becomes the empty action and falls to the default
        // branch.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            action = "";
        }
        switch (action) {
            case ACTION_COMBINE_FILES: {
                // The command is created now but finished only at the end of the runnable, after
                // the job's work.
                final ServiceCommandManager.Command command = mServiceCommandManager.newCommand(intent, flags, startId);
                final String tag = intent.getStringExtra(EXTRA_TASK_TAG);
                final Bundle format = intent.getBundleExtra(EXTRA_INPUT_FORMAT);
                final Uri outputUri = intent.getData();
                final ArrayList<Uri> inputUriList =
                        intent.getParcelableArrayListExtra(EXTRA_INPUT_FILES_URI, Uri.class);
                final PendingIntent content = intent.getParcelableExtra(EXTRA_CONTENT_INTENT, PendingIntent.class);
                final StorageType storageType = intent.getSerializableExtra(EXTRA_STORAGE_TYPE, StorageType.class);

                // Added before queuing so isCombining already reports the job while it waits.
                mTaskTags.add(tag);

                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Each job enters the foreground again, because the previous job removed
                        // its notification.
                        startForeground(content);

                        // Drops a cancel left over from the idle time between jobs.
                        mCancelled.set(false);

                        doCombineVideos(tag, format, outputUri, inputUriList, content, storageType);

                        mCancelled.set(false);

                        // Removes the progress notification; error notifications use another id
                        // and stay visible.
                        stopForeground(STOP_FOREGROUND_REMOVE);

                        mTaskTags.remove(tag);

                        // Runs last, after the tag is removed, so the job's state is fully cleared
                        // first.
                        command.done();
                    }
                });
                break;
            }
            default: {
                // Unknown actions do no work, so their command finishes at once.
                mServiceCommandManager.newCommand(intent, flags, startId).done();
                break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mServiceCommandManager.destroy();
        // Drops queued jobs and interrupts the worker thread.
        mExecutor.shutdownNow();
        mListener.clear();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void startForeground(PendingIntent content) {
        Notification notification = NotificationUtils.create(
                getApplicationContext(),
                "0600_cinema_clip_combine",
                R.drawable.cine_arch_notification_icn,
                getString(R.string.cine_arch_notification_create_txt),
                getString(R.string.cinema_arch_rec_notification_text_creating_in_progress_txt),
                content);
        // Uses the data-sync foreground type with the shared combine notification id, which
        // outputVideoFile later reposts.
        startForeground(NotificationUtils.NOTIFICATION_ID_VIDEO_COMBINE_SERVICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /**
     * Runs one whole job on the worker: validate sources, check free space, combine, mark the
     * result and report exactly one outcome to the listeners and the event log.
     */
    private void doCombineVideos(String tag, Bundle format, Uri dest, ArrayList<Uri> sources, PendingIntent content, StorageType storageType) {
        // With no sources, START and ERROR are both sent with count 0, so the event log still sees
        // a matching start for the error.
        if (sources == null || sources.size() <= 0) {
            notifyError(tag, ERROR);
            new IddCombineActionEvent(IddCombineEventType.START, 0).send();
            new IddCombineActionEvent(IddCombineEventType.ERROR, 0).send();
            return;
        }

        new IddCombineActionEvent(IddCombineEventType.START, sources.size()).send();

        mTotalFileSize = 0L;
        mTotalWrittenSize = 0L;

        // Initialize progress.
        notifyProgress(tag, 0, MAX_PERCENT);

        for (Uri item : sources) {
            // Accumulated in the field so outputVideoFile can turn the written bytes into a
            // percent.
            mTotalFileSize += MediaUtils.getSizeMediaItem(getApplication(), item);
        }
        // Example: two 200 MiB sources need 405 MiB free, the input size plus the 5 MiB margin.
        long remaining = mTotalFileSize + MIN_REQUIRED_USABLE_SPACE;
        // A null result (query failed or timed out) is handled the same as too little space.
        StatFs statsFreeSpace = getStatFs(StorageUtil.getPathFromType(this, storageType));
        if (statsFreeSpace == null || statsFreeSpace.getAvailableBytes() < remaining) {
            notifyError(tag, ERROR_STORAGE_FULL);
            new IddCombineActionEvent(IddCombineEventType.ERROR, sources.size()).send();
            return;
        }
        try {
            long startedRealtime = SystemClock.elapsedRealtime();
            // combineVideos deletes the output on any failure, so the branches below only report.
            Uri uri = combineVideos(tag, format, dest, sources, content);

            // Complete progress.
            notifyProgress(tag, MAX_PERCENT, MAX_PERCENT);

            // Done before listeners hear of completion, so the item is already marked when they
            // react.
            updateSpecialType(uri);
            sleepUntilMinTime(startedRealtime); // Ensure progress complete is visible.
            notifyCompleted(tag, uri);
            new IddCombineActionEvent(IddCombineEventType.FINISH, sources.size()).send();
        } catch (OperationCanceledException e) { // Cancel on user action.
            notifyCompleted(tag, null);
            new IddCombineActionEvent(IddCombineEventType.CANCEL, sources.size()).send();
        } catch (Exception e) {
            // Free space is measured again after the failure against the same threshold, so a disk
            // that filled up during the job is reported as storage full and any other failure as a
            // general error.
            StatFs currentFreeSpace = getStatFs(StorageUtil.getPathFromType(this, storageType));
            if (currentFreeSpace == null || currentFreeSpace.getAvailableBytes() < remaining) {
                notifyError(tag, ERROR_STORAGE_FULL);
            } else {
                notifyError(tag, ERROR);
            }
            new IddCombineActionEvent(IddCombineEventType.ERROR, sources.size()).send();
        }
    }

    /**
     * Deletes the partly written destination on any exception, cancel included, and rethrows; on
     * success the destination uri is returned unchanged.
     */
    private Uri combineVideos(String tag, Bundle format, Uri dest, ArrayList<Uri> sources, PendingIntent content) throws IOException, OperationCanceledException {
        try {
            combineVideosImpl(tag, format, dest, sources, content);
        } catch (Exception e) {
            // Delete incomplete content.
            MediaUtils.deleteVideoFile(this, dest);
            throw e;
        }
        return dest;
    }

    /**
     * The first source that opens and passes verifyMetadata sets the output tracks and starts the
     * muxer; every accepted source then has its samples appended, and skipped sources add nothing.
     */
    private void combineVideosImpl(String tag, Bundle format, Uri dest, ArrayList<Uri> sources, PendingIntent content) throws IOException, OperationCanceledException {
        long accumulatedOffset;
        boolean hasInitialized = false;
        MediaMuxer muxer = null;

        try {
            // Opened read-write because MediaMuxer writes the MPEG-4 container through this
            // descriptor.
            try (ParcelFileDescriptor outFd = getContentResolver().openFileDescriptor(dest, "rw")) {

                if (outFd == null) {
                    throw new IOException("Failed open output file descriptor.");
                }

                FileDescriptor outFileDescriptor = outFd.getFileDescriptor();
                if (outFileDescriptor == null) {
                    throw new IOException("Invalid output file.");
                }
                muxer = new MediaMuxer(outFileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                // Maps a MIME type to the track position it had in the first accepted source,
                // which is then passed as the muxer track index.
                Map<String, Integer> trackMimeToNumber = new HashMap<>();

                // Output time, in microseconds, at which the next source's samples begin.
                accumulatedOffset = 0;

                // The sample info and data buffer are allocated once and reused for every source.
                MediaCodec.BufferInfo buffer = new MediaCodec.BufferInfo();
                ByteBuffer chunk = ByteBuffer.allocate(BUFFER_SIZE);

                for (int i = 0; i < sources.size(); i++) {
                    // Cancel on user action.
                    throwIfCancelled();

                    Uri source = sources.get(i);
                    // Each source is opened read-only and closed after its samples are copied; a
                    // null descriptor skips that source.
                    try (ParcelFileDescriptor srcFd = getContentResolver().openFileDescriptor(source, "r")) {
                        if (srcFd == null) {
                            continue;
                        }

                        FileDescriptor inFileDescriptor = srcFd.getFileDescriptor();
                        // A null format accepts every source; otherwise sources whose MIME type,
                        // width or height differ are skipped.
                        if (inFileDescriptor == null || format != null && !verifyMetadata(inFileDescriptor, format)) {
                            continue;
                        }

                        // MediaMuxer needs all tracks added before start() and start() before any
                        // writeSampleData, so this runs only once per job.
                        if (!hasInitialized) {
                            trackMimeToNumber.putAll(initMuxer(muxer, inFileDescriptor));
                            muxer.start();
                            hasInitialized = true;
                        }
                        // Returns the offset at which the following source should start.
                        accumulatedOffset = outputVideoFile(tag,
                                                            muxer, trackMimeToNumber,
                                                            buffer, chunk,
                                                            inFileDescriptor, accumulatedOffset,
                                                            content);
                    }
                }

                // Success needs at least one accepted source; otherwise the IOException makes
                // combineVideos delete the empty output.
                if (hasInitialized) {
                    return;
                }

                throw new IOException("Invalid input file.");
            }
        } finally {
            // stop() is called only after a successful start(); errors from stop and release are
            // swallowed so they cannot hide the exception that is already propagating.
            if (muxer != null) {
                if (hasInitialized) {
                    try {
                        muxer.stop();
                    } catch (Exception ignore) {
                    }
                }
                try {
                    muxer.release();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Uses only the last path segment of uri on the external video collection, for example an id
     * of 42 becomes that collection's uri ending in 42, and sets the special type there.
     */
    private void updateSpecialType(Uri uri) {
        ContentValues values = new ContentValues();
        values.put("special_type", SpecialType.CINEMA_PRO.getSpecialTypeId());

        ExtensionApi editHandler = new ExtensionApi(getApplicationContext());
        editHandler.update(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, uri.getLastPathSegment()), values, null, null);
    }

    /**
     * Compares MIME type, width and height as strings, so an integer 1920 in the format matches
     * the retriever's "1920"; a key absent from the format accepts any value. An
     * IllegalArgumentException from reading the source leaves the result false, and the retriever
     * is released on every path, early returns included.
     */
    public static boolean verifyMetadata(FileDescriptor fd, Bundle format) {
        boolean valid = false;
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(fd);
            String mimetype = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String wantedValue = Objects.toString(format.get(MediaFormat.KEY_MIME), null);
            boolean isMap = wantedValue == null || Objects.equals(mimetype, wantedValue);
            if (!isMap) {
                return false;
            }
            String width = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String wantedWidth = Objects.toString(format.get(MediaFormat.KEY_WIDTH), null);
            boolean isOriginal = wantedWidth == null || Objects.equals(width, wantedWidth);
            if (!isOriginal) {
                return false;
            }
            String height = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String wantedHeight = Objects.toString(format.get(MediaFormat.KEY_HEIGHT), null);
            valid = wantedHeight == null || Objects.equals(height, wantedHeight);
        } catch (IllegalArgumentException ignore) {
        } finally {
            try {
                metadata.release();
            } catch (IOException ignore) {
            }
        }
        return valid;
    }

    /**
     * Adds every track of the source to the muxer in order. If two tracks share a MIME type, the
     * later one replaces the earlier in the map, so only the later one receives samples. The video
     * track's rotation becomes the orientation hint, which must be set before the caller starts
     * the muxer.
     */
    private Map<String, Integer> initMuxer(MediaMuxer muxer, FileDescriptor fd) throws IOException {
        Map<String, Integer> trackMimeToNumber = new HashMap<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fd);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                muxer.addTrack(trackFormat);
                trackMimeToNumber.put(trackFormat.getString(MediaFormat.KEY_MIME), i);
                if (MimeTypeFilter.matches(trackFormat.getString(MediaFormat.KEY_MIME), "video/*")) {
                    if (trackFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                        muxer.setOrientationHint(trackFormat.getInteger(MediaFormat.KEY_ROTATION));
                    }
                }
            }
        } finally {
            extractor.release();
        }
        return trackMimeToNumber;
    }

    /**
     * Copies samples of the tracks whose MIME type is in the map, shifting their time by
     * accumulatedOffset; it ends early once a sample passes the shortest selected track duration,
     * so the tracks stay aligned, and returns the offset for the next source.
     */
    private long outputVideoFile(String tag, MediaMuxer muxer, Map<String, Integer> trackMimeToNumber, MediaCodec.BufferInfo buffer, ByteBuffer chunk, FileDescriptor fd, long accumulatedOffset, PendingIntent content) throws IOException, OperationCanceledException {
        // currentPercent holds bytes read since the progress notification was last reposted;
        // lastPercent is the last percent sent in this call.
        long currentPercent = 0;
        int lastPercent = 0;

        // Shortest and longest durations of the selected tracks, in microseconds.
        long firstLastSampleTime = Long.MAX_VALUE;
        long lastLastSampleTime = 0;
        Map<Integer, String> trackMap = new HashMap<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fd);

            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
                if (trackMimeToNumber.containsKey(mimeType)) {
                    extractor.selectTrack(i);
                    trackMap.put(i, mimeType);
                    firstLastSampleTime = Math.min(trackFormat.getLong(MediaFormat.KEY_DURATION), firstLastSampleTime);
                    lastLastSampleTime = Math.max(trackFormat.getLong(MediaFormat.KEY_DURATION), lastLastSampleTime);
                }
            }
            // No track matches the muxer's tracks: this source adds nothing and the offset stays
            // the same.
            if (trackMap.isEmpty()) {
                return accumulatedOffset;
            }

            while (true) {
                throwIfCancelled(); // Cancel on user action.
                // A size of zero or less means no sample is left, which ends the copy normally.
                buffer.size = extractor.readSampleData(chunk, 0);
                if (buffer.size <= 0) {
                    break;
                }
                // Reposts the notification on the first sample and then after more than 100 MiB
                // has been read since the last repost.
                if (currentPercent == 0 || currentPercent > NOTIFICATION_REPOST_SIZE) {
                    NotificationUtils.notify(this,
                            "0600_cinema_clip_combine",
                            NotificationUtils.NOTIFICATION_ID_VIDEO_COMBINE_SERVICE,
                            R.drawable.cine_arch_notification_icn,
                            getString(R.string.cine_arch_notification_create_txt),
                            getString(R.string.cinema_arch_rec_notification_text_creating_in_progress_txt),
                            content);
                    currentPercent = 0;
                }
                currentPercent += buffer.size;
                mTotalWrittenSize += buffer.size;

                long sampleTime = extractor.getSampleTime();
                // Example: video 10,000,000 us and audio 10,020,000 us give a limit of 10,000,000;
                // the first sample beyond it ends this source unwritten, and offset plus its time
                // becomes the next offset.
                if (firstLastSampleTime < sampleTime) {
                    return accumulatedOffset + sampleTime;
                }
                // Turns the extractor track index into the muxer track via the shared MIME type.
                String mime = trackMap.get(extractor.getSampleTrackIndex());
                Integer mimeTrack = trackMimeToNumber.get(mime);
                if (mimeTrack != null) {
                    buffer.presentationTimeUs = accumulatedOffset + sampleTime;
                    buffer.flags = extractor.getSampleFlags();

                    chunk.flip();
                    muxer.writeSampleData(mimeTrack, chunk, buffer);
                }
                // Example: 150 MiB read of 400 MiB total gives floor(37.5), so 37; listeners are
                // notified only when the whole percent changes.
                int writePercent = (int) Math.floor(((double) mTotalWrittenSize / (double) mTotalFileSize) * 100);
                if (lastPercent != writePercent) {
                    notifyProgress(tag, writePercent, MAX_PERCENT);
                    lastPercent = writePercent;
                }
                extractor.advance();
            }

            // At end of input the next source starts 1 us after the longest track, for example
            // offset 0 with 10,020,000 us gives 10,020,001.
            return accumulatedOffset + lastLastSampleTime + 1;
        } finally {
            extractor.release();
        }
    }

    /**
     * A null uri means the job was cancelled; a RemoteException from one listener does not stop
     * the others.
     */
    private void notifyCompleted(String tag, Uri uri) {
        for (VideoCombineChangeListener listener : mListener) {
            try {
                listener.onCompleted(tag, uri);
            } catch (RemoteException ignore) {
            }
        }
    }


    /**
     * Posts a separate notification first, which stays visible after the job's foreground
     * notification is removed.
     */
    private void notifyError(String tag, int errorCode) {
        postErrorNotification(errorCode);

        for (VideoCombineChangeListener listener : mListener) {
            try {
                listener.onError(tag, errorCode);
            } catch (RemoteException ignore) {
            }
        }
    }

    /**
     * Caches the values before broadcasting so a listener added later receives the same state at
     * once.
     */
    private void notifyProgress(String tag, int progress, int total) {
        mTag = tag;
        mProgress = progress;
        mTotal = total;
        for (VideoCombineChangeListener listener : mListener) {
            try {
                listener.onProgress(tag, progress, total);
            } catch (RemoteException ignore) {
            }
        }
    }

    /**
     * Storage full gets its own title; every other code shares the general creation error title.
     */
    private void postErrorNotification(int errorCode) {
        String title = (errorCode == ERROR_STORAGE_FULL)
                ? getString(R.string.cine_arch_notification_memory_full_txt)
                : getString(R.string.cine_arch_notification_creation_error_txt);
        NotificationUtils.notify(this,
                "0600_cinema_clip_combine",
                NotificationUtils.NOTIFICATION_ID_CINEMA_CLIP_COMBINE_ERROR,
                R.drawable.cine_arch_notification_icn,
                title,
                null,
                null);
    }

    /**
     * Unchecked exception, so it leaves the nested copy loops without extra checks;
     * doCombineVideos reports it as a cancel.
     */
    private void throwIfCancelled() {
        if (mCancelled.get()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Example: a job finished in 300 ms sleeps 700 ms more so the completed progress stays
     * visible; an interrupt cuts the wait short.
     */
    private void sleepUntilMinTime(long startedRealtime) {
        final long minimumDurationMillis = 1000L;
        long elapsedRealtime = SystemClock.elapsedRealtime() - startedRealtime;
        if (elapsedRealtime < minimumDurationMillis) {
            try {
                Thread.sleep(minimumDurationMillis - elapsedRealtime);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Runs the free-space query on its own executor so a stalled filesystem blocks for at most
     * 3,500 ms; a timeout, failure or interrupt returns null. The task is cancelled and the
     * executor shut down on every path.
     */
    private StatFs getStatFs(String path) {
        StatFs result = null;
        ExecutorService executor = ThreadUtil.buildExecutor(getApplicationContext(), THREAD_GET_STAT_FS);
        Future<StatFs> future = executor.submit(new StorageUtil.GetStatFsTask(path));
        try {
            result = future.get(TIMEOUT_GET_STATFS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CamLog.e("GetStatFsTask has been interrupted.", e);
        } catch (ExecutionException | TimeoutException e) {
            CamLog.e("GetStatFsTask failed.", e);
        } finally {
            future.cancel(true);
            executor.shutdown();
        }
        return result;
    }
}
