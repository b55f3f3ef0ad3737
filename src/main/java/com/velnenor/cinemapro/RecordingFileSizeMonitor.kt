/*
 * Defines the contract for subscribing listeners to changes in recording file size, reported as
 * remainedByteSize in bytes.
 */
package com.velnenor.cinemapro

interface RecordingFileSizeMonitor {
    fun registerRecordingFileSizeChangedListener(listener: RecordingFileSizeChangedListener?)
    fun unregisterRecordingFileSizeChangedListener(listener: RecordingFileSizeChangedListener?)

    interface RecordingFileSizeChangedListener {
        fun onRecordingFileSizeChanged(remainedByteSize: Long)
    }
}
