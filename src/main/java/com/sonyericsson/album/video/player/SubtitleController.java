package com.sonyericsson.album.video.player;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import com.sonyericsson.album.video.common.Constants;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.PathUtils;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.player.controller.SrtCacheManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the subtitles of the .srt file beside the video (C0001.srt for C0001.mp4) over the video,
 * at the playback position. The file is decoded to UTF-8 by {@link SrtCacheManager} and read off
 * the main thread; everything else runs on the main thread.
 */
class SubtitleController {


    /** 00:01:02,500 --> 00:01:04,000 */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})");

    /** One subtitle: its text from start to end, in milliseconds. */
    private static final class Cue {
        final int mStart;
        final int mEnd;
        final String mText;

        Cue(int start, int end, String text) {
            mStart = start;
            mEnd = end;
            mText = text;
        }
    }

    private final Context mContext;
    private final TextView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final int mDefaultTextColor;
    private final float mDefaultTextSize;

    private Uri mContentUri;
    private List<Cue> mCues = Collections.emptyList();
    /** The position last reported, at mBaseTime, and whether it was playing on from there. */
    private int mBasePosition;
    private long mBaseTime;
    private boolean mIsPlaying;

    /** While playing, moves on to the next change of subtitle. */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            show(getPosition(), true);
        }
    };

    SubtitleController(Context context, TextView view) {
        mContext = context.getApplicationContext();
        mView = view;
        mDefaultTextColor = view.getCurrentTextColor();
        mDefaultTextSize = view.getTextSize();
        mView.setVisibility(View.GONE);
    }

    /**
     * Reads the subtitles of a video, unless they are those of the video shown already.
     */
    void load(final Uri contentUri) {
        if (contentUri == null || contentUri.equals(mContentUri)) {
            return;
        }
        mContentUri = contentUri;
        mCues = Collections.emptyList();
        stop();
        mView.setVisibility(View.GONE);
        applySetting();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<Cue> cues = read(mContext, contentUri);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later video may have been loaded meanwhile.
                        if (contentUri.equals(mContentUri)) {
                            mCues = cues;
                            show(getPosition(), mIsPlaying);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the subtitle of the position, and while playing keeps it in step until the next
     * position comes.
     */
    void onProgress(int positionMs, boolean isPlaying) {
        show(positionMs, isPlaying);
    }

    /** Stops following the playback; the subtitle shown stays. */
    void stop() {
        mIsPlaying = false;
        mHandler.removeCallbacks(mTick);
    }

    void destroy() {
        stop();
        mExecutor.shutdown();
    }

    private int getPosition() {
        return mBasePosition + (mIsPlaying ? (int) (SystemClock.uptimeMillis() - mBaseTime) : 0);
    }

    private void show(int positionMs, boolean isPlaying) {
        stop();
        mBasePosition = positionMs;
        mBaseTime = SystemClock.uptimeMillis();
        mIsPlaying = isPlaying;
        Cue current = null;
        int next = Integer.MAX_VALUE;
        for (Cue cue : mCues) {
            if (cue.mStart <= positionMs && positionMs < cue.mEnd) {
                current = cue;
                next = Math.min(next, cue.mEnd);
            } else if (cue.mStart > positionMs) {
                next = Math.min(next, cue.mStart);
            }
        }
        if (current != null) {
            mView.setText(current.mText);
            mView.setVisibility(View.VISIBLE);
        } else {
            mView.setVisibility(View.GONE);
        }
        if (isPlaying && next != Integer.MAX_VALUE) {
            mHandler.postDelayed(mTick, next - positionMs);
        }
    }

    /**
     * With the user's own values set (UserSetting's subtitle setting), the subtitles take the
     * colours, font and size the user chose in the phone's caption settings.
     */
    private void applySetting() {
        CaptioningManager captioningManager =
                (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
        if (captioningManager != null && UserSetting.getInstance(mContext).getSubtitleSetting()
                .isCustomValuesEnabled()) {
            CaptioningManager.CaptionStyle style = captioningManager.getUserStyle();
            mView.setTextColor(style.hasForegroundColor() ? style.foregroundColor
                    : mDefaultTextColor);
            Typeface typeface = style.getTypeface();
            mView.setTypeface(typeface);
            mView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mDefaultTextSize * captioningManager.getFontScale());
        } else {
            mView.setTextColor(mDefaultTextColor);
            mView.setTypeface(null);
            mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
        }
    }

    /**
     * @return the subtitles of the .srt file beside the video, none when there is no such file
     * or it cannot be read.
     */
    private static List<Cue> read(Context context, Uri contentUri) {
        if (!PathUtils.hasExtraFile(context, contentUri, Constants.EXTENSION_SRT)) {
            return Collections.emptyList();
        }
        Uri srtUri = PathUtils.changeUriExtension(context, contentUri, Constants.EXTENSION_SRT);
        String path = srtUri != null ? SrtCacheManager.getSrtPath(context, srtUri) : null;
        if (path == null) {
            return Collections.emptyList();
        }
        try {
            return parse(new String(Files.readAllBytes(new File(path).toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.w("cannot read subtitles " + path, e);
            return Collections.emptyList();
        }
    }

    /**
     * Parses SubRip text: blocks of a number, a timing line and the lines of text, parted by an
     * empty line.
     */
    private static List<Cue> parse(String srt) {
        List<Cue> cues = new ArrayList<>();
        String[] lines = srt.replace("\uFEFF", "").split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher matcher = TIMING.matcher(lines[i]);
            if (!matcher.find()) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                i++;
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(lines[i]);
            }
            cues.add(new Cue(toMs(matcher, 1), toMs(matcher, 5), text.toString()));
        }
        return cues;
    }

    private static int toMs(Matcher matcher, int group) {
        return ((Integer.parseInt(matcher.group(group)) * 60
                + Integer.parseInt(matcher.group(group + 1))) * 60
                + Integer.parseInt(matcher.group(group + 2))) * 1000
                + Integer.parseInt(matcher.group(group + 3));
    }
}
