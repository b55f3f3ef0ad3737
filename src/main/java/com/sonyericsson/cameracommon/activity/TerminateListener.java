package com.sonyericsson.cameracommon.activity;

/**
 * Whoever can end the application, when something fatal asks for it.
 */
public interface TerminateListener {

    void terminateApplication();
}
