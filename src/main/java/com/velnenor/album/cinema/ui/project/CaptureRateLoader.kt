/*
 * Reads a clip's capture frame rate in the background with MediaMetadataRetriever and stores it
 * into the clip item. The same item is returned, so callers get the updated object.
 */
package com.velnenor.album.cinema.ui.project

import android.content.Context
import android.media.MediaMetadataRetriever

import com.velnenor.album.cinema.common.app.LazyLoader
import com.velnenor.cinemapro.common.util.CamLog

class CaptureRateLoader(context: Context, private val item: ClipItem) : LazyLoader<ClipItem>(context) {

    override fun doInBackground(): ClipItem {
        val metadata = MediaMetadataRetriever()
        // A failing data source is only logged here, and extraction still runs afterwards.
        try {
            metadata.setDataSource(context, item.uri)
        } catch (e: IllegalArgumentException) {
            if (CamLog.DEBUG) {
                CamLog.d("Uri is invalid. [Path=${item.uri.path}]")
            }
        } catch (e: RuntimeException) {
            CamLog.d("Given file is not video file.", e)
        }

        // When the key has no value, captureRate keeps whatever it held before.
        metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.also {
            item.captureRate = it
        }
        metadata.release()

        return item
    }
}
