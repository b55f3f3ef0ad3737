package com.velnenor.cinemapro

import com.velnenor.cinemapro.view.messagedialog.DialogId
import com.velnenor.cinemapro.view.messagedialog.MessageDialogRequest
import com.velnenor.cinemapro.view.toast.ToastView

/**
 * Callers request dialogs by id and toasts by message type, and listeners receive the results.
 */
interface Messageable {
    fun requestShowDialog(dialogId: DialogId?)
    fun requestDismissDialog(dialogId: DialogId?)
    fun registerMessageDialogListener(listener: MessageDialogListener?)
    fun unregisterMessageDialogListener(listener: MessageDialogListener?)
    /** A dialog shown outside the ViewBinder reports that it opened. */
    fun notifyDialogOpened(request: MessageDialogRequest?)
    /** Such a dialog reports its button, or 0 when it was dismissed without one. */
    fun notifyDialogDismiss(request: MessageDialogRequest?, which: Int)
    fun requestShowToast(messageType: ToastView.MessageType?)
    /**
     * A single toast listener is set and replaced here, unlike dialog listeners, which are
     * registered and unregistered.
     */
    fun setRequestToastListener(requestListener: ToastRequestListener?)

    interface ToastRequestListener {
        fun onShowToastRequested(messageType: ToastView.MessageType?)
        fun onHideToastRequested()
    }

    interface MessageDialogListener {
        fun onClick(request: MessageDialogRequest?, which: Int)
        fun onOpened(request: MessageDialogRequest?)
        fun onDismiss(request: MessageDialogRequest?)
    }
}
