package com.velnenor.cinemapro.view.messagedialog;

/**
 * This class defines the message dialog priority.
 * <p>
 * When the various message dialog requests occur, and controller accepts message dialog request
 * followed by priority level and sorts these requests.
 * Sorted list is stored in the field of the {@link MessageDialogController}
 */
public enum MessagePriority {
    /**
     * A smaller value means higher precedence. IMMEDIATELY replaces a showing dialog and blocks
     * new requests while it is shown.
     */
    IMMEDIATELY(0),
    NORMAL(1),
    LOW(2);
    protected final int priority;

    MessagePriority(int priority) {
        this.priority = priority;
    }
}
