/*
 * Holds listeners that callers add and remove, and notifyError calls onError on each one, newest
 * registration first.
 */
package com.velnenor.cinemapro.common.util.project

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Notifies registered listeners when copying the project database fails.
 */
object ProjectDatabaseCopyResultNotifier {

    interface DatabaseCopyResultListener {
        fun onError()
    }

    private val listeners = CopyOnWriteArrayList<DatabaseCopyResultListener>()

    @JvmStatic
    fun registerListener(listener: DatabaseCopyResultListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun unregisterListener(listener: DatabaseCopyResultListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun notifyError() {
        // Iterates a reversed copy, so listeners changed during a callback don't alter this pass.
        listeners.reversed().forEach {
            it.onError()
        }
    }
}
