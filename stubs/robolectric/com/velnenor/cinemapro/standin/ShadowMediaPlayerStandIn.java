/*
 * Stand-in for the device's media player, under Robolectric. Robolectric's ShadowMediaPlayer plays
 * a data source for the duration given to it but reports no video size. This shadow reads the
 * file behind a content or file uri as MediaMetadataRetriever gives it (for a recorded clip, what
 * the recorder stand-in registered): the player plays it for its own length, reports its video
 * size once prepared and then tells the video size listener, as a phone's player does.
 */
package com.velnenor.cinemapro.standin;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velnenor.stubs.os.OpenFiles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayerStandIn extends ShadowMediaPlayer {

    @RealObject
    private MediaPlayer mPlayer;

    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeListener;
    private int mVideoWidth;
    private int mVideoHeight;

    @Implementation
    protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mVideoSizeListener = listener;
    }

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers,
            List<HttpCookie> cookies) throws IOException {
        readFile(context, uri);
        super.setDataSource(context, uri, headers, cookies);
    }

    private void readFile(Context context, Uri uri) {
        mVideoWidth = 0;
        mVideoHeight = 0;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            if ("content".equals(uri.getScheme())) {
                try (ParcelFileDescriptor pfd = context.getContentResolver()
                        .openFileDescriptor(uri, "r")) {
                    retriever.setDataSource(OpenFiles.pathOf(pfd.getFileDescriptor()));
                }
            } else if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(new File(uri.getPath()).getCanonicalPath());
            } else {
                return;
            }
            String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (duration != null) {
                addMediaInfo(DataSource.toDataSource(context, uri),
                        new MediaInfo(Integer.parseInt(duration), 0));
            }
            if (width != null && height != null) {
                mVideoWidth = Integer.parseInt(width);
                mVideoHeight = Integer.parseInt(height);
            }
        } catch (IOException | RuntimeException e) {
            // The file cannot be read: nothing more is known of it.
        }
    }

    @Override
    @Implementation
    protected void prepare() {
        super.prepare();
        postEvent((player, shadow) -> notifyVideoSize());
    }

    @Override
    public void invokePreparedListener() {
        // The end of prepareAsync.
        super.invokePreparedListener();
        notifyVideoSize();
    }

    @Override
    @Implementation
    protected int getVideoWidth() {
        return isPrepared() ? mVideoWidth : 0;
    }

    @Override
    @Implementation
    protected int getVideoHeight() {
        return isPrepared() ? mVideoHeight : 0;
    }

    private void notifyVideoSize() {
        if (mVideoSizeListener != null && mVideoWidth > 0 && mVideoHeight > 0) {
            mVideoSizeListener.onVideoSizeChanged(mPlayer, mVideoWidth, mVideoHeight);
        }
    }
}
