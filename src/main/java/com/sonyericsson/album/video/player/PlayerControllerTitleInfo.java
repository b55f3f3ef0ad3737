/*
 * Builds the title the player controller shows for a video. A title from the intent extras is used
 * first, and the metadata title fills in when it is empty. For camera content, either title is
 * replaced by a localized clip-number label when the clip name yields a number, or otherwise by
 * the formatted date taken.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DateFormatter;
import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.Date;

class PlayerControllerTitleInfo {
    private final Context mContext;

    public PlayerControllerTitleInfo(Context context) {
        // The context is required because getTitle uses it for both the localized clip label and
        // the date formatting.
        if (context != null) {
            mContext = context;
        } else {
            throw new IllegalArgumentException("context must not be null");
        }
    }

    public String getTitle(VideoMetadata videoMetadata, IntentExtraMetadata intentExtraMetadata) {
        String title = null;
        // Either argument may be null. When both are null, the result is null.
        if (intentExtraMetadata != null) {
            title = intentExtraMetadata.getTitle();
        }

        if (videoMetadata != null) {
            // TextUtils.isEmpty treats both null and "" as missing, so an empty intent title also
            // falls back to the metadata title.
            if (TextUtils.isEmpty(title)) {
                title = videoMetadata.getTitle();
            }

            // For camera content, the label below overrides any title chosen above, including one
            // from the intent.
            if (videoMetadata.isCameraContent()) {
                String cinemaClipNumber = getCinemaClipNum(videoMetadata);
                if (cinemaClipNumber != null) {
                    title = mContext.getString(R.string.mv_clip_no_txt, cinemaClipNumber);
                } else {
                    long dateTaken = videoMetadata.getDateTaken();
                    // A dateTaken of zero or less counts as unset, and the earlier title is kept.
                    if (dateTaken > 0) {
                        title = DateFormatter.formatDateAndTime(mContext, new Date(dateTaken));
                    }
                }
            }
        }
        return title;
    }

    /**
     * Parse the clip number from the clip name, taken as the fourth "_" separated part.
     *
     * @param videoMetadata The metadata of the video.
     * @return The clip number or {@code null}.
     */
    private String getCinemaClipNum(VideoMetadata videoMetadata) {
        if (!Utils.isCinemaClip(videoMetadata)) {
            return null;
        }

        String clipNumber = null;
        String title = videoMetadata.getTitle();
        // For example, a title "a_b_c_7_d" splits into five parts and gives "7". With fewer than
        // four parts, the method returns null and getTitle falls back to the date.
        String[] split = title.split("_");

        if (split.length > 3) {
            clipNumber = split[3];
        }

        return clipNumber;
    }
}
