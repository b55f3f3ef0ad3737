package com.velnenor.cinemapro.view.messagedialog;

/**
 * Denotes whether a dialog is cancelable or not.
 */
public enum Cancelable {
    /**
     * The dialog is cancelable.
     */
    TRUE,
    /**
     * The dialog isn't cancelable.
     */
    FALSE,
    /**
     * The default cancelable behaviour of the dialog is used.
     */
    USE_DEFAULT,
}
