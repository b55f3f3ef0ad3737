package com.velnenor.cinemapro.view.messagedialog;

/**
 * The kinds of UI component whose closing is reported to the state machine
 * (EVENT_DIALOG_CLOSED).
 */
public enum UiComponentKind {
    /** A dialog after which the app ends. */
    FATAL_ALERT_DIALOG,
    /** A dialog that tells of a problem the app goes on with. */
    NOTICE_DIALOG,
}
