/*
 * Defines the contract for subscribing listeners to record-button events, each carrying the button
 * state from RecordControlFrameFragment.
 */
package com.velnenor.cinemapro

import com.velnenor.cinemapro.view.fragment.RecordControlFrameFragment

interface RecordButtonEventNotifier {
    fun registerRecordButtonEventListener(listener: RecordButtonEventListener?)
    fun unregisterRecordButtonEventListener(listener: RecordButtonEventListener?)

    interface RecordButtonEventListener {
        fun onRecordButtonEvent(recordButtonState: RecordControlFrameFragment.RecordButtonState?)
    }
}
