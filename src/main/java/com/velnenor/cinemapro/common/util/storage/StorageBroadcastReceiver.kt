/*
 * Turns storage media broadcasts into two listener calls. register builds a filter for five media
 * actions and registers this receiver with the held context. onReceive sends ACTION_MEDIA_MOUNTED
 * to onMounted and every other action to onUnmounted. unregister detaches the receiver, so it
 * needs an earlier register.
 */
package com.velnenor.cinemapro.common.util.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Tells its listener when a storage volume is mounted or goes away, between register and
 * unregister.
 */
class StorageBroadcastReceiver(
    private val context: Context,
    private val listener: Listener
) : BroadcastReceiver() {

    interface Listener {
        fun onMounted()
        fun onUnmounted()
    }

    fun register() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            // Media broadcasts carry the volume as a file uri, so a filter without this scheme
            // would match none of them.
            addDataScheme("file")
        }
        context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
    }

    fun unregister() {
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_MEDIA_MOUNTED) {
            listener.onMounted()
        } else {
            listener.onUnmounted()
        }
    }
}
