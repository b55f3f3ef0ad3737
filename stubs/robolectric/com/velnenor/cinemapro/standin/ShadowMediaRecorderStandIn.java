/*
 * Stand-in for the device's media recorder, under Robolectric. Robolectric's ShadowMediaRecorder
 * keeps the recorder's settings and state but records nothing and has no input surface. This
 * shadow takes a persistent input surface (MediaRecorder.setInputSurface, which the platform
 * allows only for MediaCodec.PersistentSurface), reports the maximum duration as the platform
 * does (MEDIA_RECORDER_INFO_MAX_DURATION_REACHED after that time of recording, on the main
 * looper) and, on stop, writes a small real MPEG-4 file (ftyp and mdat boxes) to the output path
 * or file descriptor the app set, so the saving that follows works on a real file. What the file
 * holds, its length from start to stop on the phone's clock and the video size the app set, is
 * registered for it with Robolectric's MediaMetadataRetriever, which reads it as a phone's
 * retriever reads a recorded file.
 */
package com.velnenor.cinemapro.standin;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.velnenor.stubs.os.OpenFiles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorderStandIn extends ShadowMediaRecorder {

    /** Size of the media data the stand-in writes. */
    private static final int MEDIA_DATA_SIZE = 1024;

    @RealObject
    private MediaRecorder mRecorder;

    /** When the recording started, on the phone's clock. */
    private long mStartedAt;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mMaxDurationTask = new Runnable() {
        @Override
        public void run() {
            if (getState() == STATE_RECORDING && getInfoListener() != null) {
                getInfoListener().onInfo(mRecorder,
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }
        }
    };

    @Implementation
    protected void setInputSurface(Surface surface) {
        if (surface == null
                || !"android.media.MediaCodec$PersistentSurface".equals(
                        surface.getClass().getName())) {
            throw new IllegalArgumentException("not a PersistentSurface");
        }
        // The encoder the recorder prepares takes the surface's buffers at the video size the app
        // set (the app sets it before the surface), which the camera's session checks.
        ShadowSurfaceUtilsStandIn.setSurfaceSize(surface, getVideoWidth(), getVideoHeight());
    }

    @Override
    @Implementation
    protected void start() {
        if (getState() != STATE_PREPARED) {
            throw new IllegalStateException("start called in state " + getState());
        }
        super.start();
        mStartedAt = SystemClock.elapsedRealtime();
        if (getMaxDuration() > 0) {
            mMainHandler.postDelayed(mMaxDurationTask, getMaxDuration());
        }
    }

    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in state " + getState());
        }
        mMainHandler.removeCallbacks(mMaxDurationTask);
        super.stop();
        writeRecordedFile();
    }

    @Override
    @Implementation
    protected void reset() {
        mMainHandler.removeCallbacks(mMaxDurationTask);
        super.reset();
    }

    @Override
    @Implementation
    protected void release() {
        mMainHandler.removeCallbacks(mMaxDurationTask);
        super.release();
    }

    private void writeRecordedFile() {
        byte[] data = createMpeg4();
        String path = null;
        try {
            FileDescriptor fd = getOutputFileDescriptor();
            if (fd != null) {
                // The descriptor belongs to the app, which closes it; the stream is not closed.
                OutputStream out = new FileOutputStream(fd);
                out.write(data);
                out.flush();
                path = OpenFiles.pathOf(fd);
            } else if (getOutputPath() != null) {
                try (OutputStream out = new FileOutputStream(getOutputPath())) {
                    out.write(data);
                }
                path = new File(getOutputPath()).getCanonicalPath();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write the recorded file", e);
        }
        if (path != null) {
            long duration = SystemClock.elapsedRealtime() - mStartedAt;
            ShadowMediaMetadataRetriever.addMetadata(path,
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            ShadowMediaMetadataRetriever.addMetadata(path,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    String.valueOf(getVideoWidth()));
            ShadowMediaMetadataRetriever.addMetadata(path,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                    String.valueOf(getVideoHeight()));
        }
    }

    private static byte[] createMpeg4() {
        ByteBuffer buffer = ByteBuffer.allocate(24 + 8 + MEDIA_DATA_SIZE);
        // ftyp: major brand isom, minor version 0x200, compatible brands isom and mp41.
        buffer.putInt(24);
        buffer.put("ftyp".getBytes(StandardCharsets.US_ASCII));
        buffer.put("isom".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(0x200);
        buffer.put("isom".getBytes(StandardCharsets.US_ASCII));
        buffer.put("mp41".getBytes(StandardCharsets.US_ASCII));
        // mdat with the media data.
        buffer.putInt(8 + MEDIA_DATA_SIZE);
        buffer.put("mdat".getBytes(StandardCharsets.US_ASCII));
        return buffer.array();
    }
}
