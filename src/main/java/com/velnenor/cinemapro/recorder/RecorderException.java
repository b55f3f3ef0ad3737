package com.velnenor.cinemapro.recorder;

/**
 * Checked exception for recorder failures. Each constructor only passes its message and cause on
 * to Exception, unchanged.
 */
public class RecorderException extends Exception {
    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = 1747395873533117021L;

    /**
     * Constructor the class with Throwable object.
     *
     * @param cause Throwable object.
     */
    public RecorderException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor the class with a message and Throwable object.
     *
     * @param message {@link String} exception message.
     * @param cause Throwable object.
     */
    public RecorderException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor the class with a message.
     *
     * @param message Exception message
     */
    public RecorderException(String message) {
        super(message);
    }

    /**
     * Constructor the class default.
     */
    public RecorderException() {
        super();
    }
}
