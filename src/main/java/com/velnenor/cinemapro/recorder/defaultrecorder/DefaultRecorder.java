/*
 * Drives one platform MediaRecorder through a clip. prepare configures it from the profile in the
 * parameters, creates a pending MediaStore video item, and gives the recorder that item's file
 * descriptor and the caller's input surface; start begins recording; stop finalizes the file, then
 * publishes or deletes the item. The recorder, output Uri and descriptor are shared state kept
 * under the object's lock. start reads the recorder under the lock but calls it outside. Calls go
 * prepare, start, stop, then release, and prepare first releases whatever an earlier prepare left.
 */
package com.velnenor.cinemapro.recorder.defaultrecorder;

import android.content.Context;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.recorder.RecorderInterface;
import com.velnenor.cinemapro.recorder.RecorderParameters;
import com.velnenor.cinemapro.recorder.RecordingProfile;

import java.io.File;
import java.io.IOException;

/**
 * Records with the platform {@link MediaRecorder}, whose video source is the persistent input
 * surface the camera draws the recording into. The file is a MediaStore item, pending while it
 * is recorded and published when the recording completes.
 */
public class DefaultRecorder implements RecorderInterface {

    private final Context mContext;
    private final int mVideoSource;
    private final boolean mUseSomcMediaRecorder;
    private final boolean mIsIntelligentActive;

    private MediaRecorder mMediaRecorder;
    private Listener mListener;
    /**
     * Set by openOutput and cleared when stop publishes the item or deleteOutput removes it.
     */
    private Uri mOutputUri;
    /**
     * The descriptor the recorder writes into. closeOutput closes it and sets it to null, and both
     * stop and release run closeOutput.
     */
    private ParcelFileDescriptor mOutputFd;

    /**
     * @param context a context
     * @param videoSource the MediaRecorder.VideoSource the frames come from
     * @param useSomcMediaRecorder whether the vendor recorder is wanted; the platform recorder
     *        is the one used
     * @param isIntelligentActive whether the intelligent active stabilizer runs
     */
    public DefaultRecorder(Context context, int videoSource, boolean useSomcMediaRecorder,
            boolean isIntelligentActive) {
        mContext = context;
        mVideoSource = videoSource;
        mUseSomcMediaRecorder = useSomcMediaRecorder;
        mIsIntelligentActive = isIntelligentActive;
    }

    @Override
    public synchronized void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public synchronized boolean prepare(RecorderParameters params, Surface inputSurface) {
        if (CamLog.DEBUG) {
            CamLog.d("prepare " + params + " video-source:" + mVideoSource
                    + " somc-recorder:" + mUseSomcMediaRecorder
                    + " intelligent-active:" + mIsIntelligentActive);
        }
        // Frees a recorder and descriptor left by an earlier prepare, so preparing again does not
        // leak them.
        release();
        RecordingProfile profile = params.getProfile();
        MediaRecorder recorder = new MediaRecorder(mContext);
        // Stored before configuring, so the release calls in the failure paths also reset and free
        // this recorder.
        mMediaRecorder = recorder;
        try {
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // Read through the synchronized getter when each event arrives, so a listener
                    // set after prepare still receives it.
                    Listener listener = getListener();
                    if (listener != null) {
                        listener.onInfo(what, extra);
                    }
                }
            });
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Listener listener = getListener();
                    if (listener != null) {
                        listener.onError(what, extra);
                    }
                }
            });

            // MediaRecorder needs the sources set before setOutputFormat and the encoders after
            // it. With the microphone off, both the audio source and the audio encoder are
            // skipped, which gives a video-only file.
            if (params.isMicrophoneEnabled()) {
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            recorder.setVideoSource(mVideoSource);
            recorder.setOutputFormat(profile.getFileFormat());

            recorder.setVideoFrameRate(profile.getVideoFrameRate());
            // A capture rate unlike the playback rate changes the speed of the clip; for example,
            // capturing at 120 and playing at 30 plays four times slower.
            if (profile.getVideoCaptureRate() != profile.getVideoFrameRate()) {
                recorder.setCaptureRate(profile.getVideoCaptureRate());
            }
            recorder.setVideoSize(profile.getVideoFrameWidth(), profile.getVideoFrameHeight());
            recorder.setVideoEncodingBitRate(profile.getVideoBitRate());
            recorder.setVideoEncoder(profile.getVideoCodec());
            recorder.setVideoEncodingProfileLevel(profile.getVideoEncodingProfile(),
                    profile.getVideoEncodingProfileLevel());

            if (params.isMicrophoneEnabled()) {
                recorder.setAudioEncoder(profile.getAudioCodec());
                recorder.setAudioEncodingBitRate(profile.getAudioBitRate());
                recorder.setAudioChannels(profile.getAudioChannels());
                recorder.setAudioSamplingRate(profile.getAudioSampleRate());
            }

            recorder.setOrientationHint(params.getOrientationHint());
            Location location = params.getLocation();
            if (location != null) {
                recorder.setLocation((float) location.getLatitude(),
                        (float) location.getLongitude());
            }
            // A value of zero or below leaves the limit unset.
            if (params.getMaxDuration() > 0) {
                recorder.setMaxDuration(params.getMaxDuration());
            }
            if (params.getMaxFileSize() > 0) {
                recorder.setMaxFileSize(params.getMaxFileSize());
            }

            // The output is opened after every setter, so a setter that throws leaves no
            // MediaStore item. If opening fails, any half-created item is deleted.
            if (!openOutput(params)) {
                release();
                deleteOutput();
                return false;
            }
            recorder.setOutputFile(mOutputFd.getFileDescriptor());
            // MediaRecorder only accepts a persistent input surface here, so the caller must pass
            // one.
            recorder.setInputSurface(inputSurface);
            recorder.prepare();
            return true;
        } catch (IOException | RuntimeException e) {
            CamLog.e("Failed to prepare MediaRecorder.", e);
            release();
            deleteOutput();
            return false;
        }
    }

    /**
     * Creates the pending MediaStore item of the output file and opens it for writing.
     */
    private boolean openOutput(RecorderParameters params) throws IOException {
        String path = params.getRelativeFilePath();
        // A null path or one without the DCIM directory name is refused, because the relative path
        // is cut starting from there.
        int dcim = path == null ? -1 : path.indexOf(Environment.DIRECTORY_DCIM);
        if (dcim < 0) {
            CamLog.e("The output path is not in DCIM: " + path);
            return false;
        }
        // For .../DCIM/Cinema/clip.mp4 the relative path is "DCIM/Cinema/" and the name
        // "clip.mp4", as MediaUtils.deleteVideoFile finds it again.
        int separator = path.lastIndexOf(File.separator);
        String relativePath = path.substring(dcim, separator + 1);
        String displayName = path.substring(separator + 1);
        mOutputUri = MediaUtils.insertVideoMedia(mContext, params.getStorageType(), relativePath,
                displayName);
        if (mOutputUri == null) {
            CamLog.e("Failed to insert the output file: " + path);
            return false;
        }
        // Opened read-write. It must stay open while recording, so only stop or release closes it.
        mOutputFd = mContext.getContentResolver().openFileDescriptor(mOutputUri, "rw");
        if (mOutputFd == null) {
            CamLog.e("Failed to open the output file: " + mOutputUri);
            return false;
        }
        return true;
    }

    private synchronized Listener getListener() {
        return mListener;
    }

    @Override
    public void start() {
        MediaRecorder recorder;
        // Only the read is locked. A slow start then does not hold the lock that listener lookups
        // and the other calls need.
        synchronized (this) {
            recorder = mMediaRecorder;
        }
        if (recorder == null) {
            // Calling start before a successful prepare, after a failed one, or after release
            // throws rather than doing nothing.
            throw new IllegalStateException("Not prepared.");
        }
        recorder.start();
    }

    @Override
    public synchronized boolean stop() {
        if (mMediaRecorder == null) {
            return false;
        }
        boolean completed;
        try {
            mMediaRecorder.stop();
            completed = true;
        } catch (RuntimeException e) {
            // MediaRecorder throws when no valid frame was written.
            CamLog.e("Failed to stop MediaRecorder.", e);
            completed = false;
        }
        // The descriptor is closed first in both outcomes, so the file is no longer held open when
        // it is published or deleted.
        closeOutput();
        if (completed) {
            // Clearing the pending state makes the clip visible. The Uri is then forgotten, so a
            // later deleteOutput cannot remove the published clip.
            MediaUtils.releasePending(mContext, mOutputUri);
            mOutputUri = null;
        } else {
            deleteOutput();
        }
        // mMediaRecorder is kept after stop, so release must still be called.
        return completed;
    }

    @Override
    public synchronized void release() {
        if (mMediaRecorder != null) {
            // reset returns the recorder to idle before release frees it. mOutputUri is left as it
            // is, because stop or the failure paths of prepare decide what happens to the item.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        closeOutput();
    }

    private void deleteOutput() {
        if (mOutputUri != null) {
            // The Uri is forgotten after deleting, so a second call does nothing.
            MediaUtils.deleteVideoFile(mContext, mOutputUri);
            mOutputUri = null;
        }
    }

    private void closeOutput() {
        if (mOutputFd != null) {
            try {
                mOutputFd.close();
            } catch (IOException e) {
                // A failed close is only logged. The field is cleared anyway, so a later
                // closeOutput does nothing.
                CamLog.w("Failed to close the output file.", e);
            }
            mOutputFd = null;
        }
    }
}
