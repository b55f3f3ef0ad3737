/*
 * Turns message dialog outcomes into app behavior. Dismissing an error dialog ends the app, fatal
 * and notice dialogs are reported to the state machine as closed, and button clicks on the privacy
 * dialogs store the user's choice. onOpened does nothing.
 */
package com.velnenor.cinemapro.view.messagedialog;

import android.content.DialogInterface;

import com.velnenor.cinemapro.CinemaProActivity;
import com.velnenor.cinemapro.Messageable;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.controller.StateMachine;
import com.velnenor.cinemapro.research.idd.IddUtil;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

/**
 * Class for handling message dialog result.
 * <p>
 * Handle the message dialog events (open, close, click) in order to call the implement.
 */
public class MessageDialogResultHandler implements Messageable.MessageDialogListener {
    private final StateMachine mStateMachine;
    private final CinemaProActivity mActivity;

    /**
     * The constructor for message dialog result handler.
     *
     * @param activity     The current activity which started message dialog.
     * @param stateMachine The instance of state machine.
     */
    public MessageDialogResultHandler(CinemaProActivity activity, StateMachine stateMachine) {
        mActivity = activity;
        mStateMachine = stateMachine;
    }

    @Override
    public void onOpened(MessageDialogRequest request) {
        //nop
    }

    @Override
    public void onDismiss(MessageDialogRequest request) {
        CamLog.d("message dialog dismiss: " + request);
        if (request == null) {
            return;
        }

        // Device and external errors set the device error flag before exiting, so exitByError
        // kills the process. Fatal conditions and storage or limit notices are sent to the state
        // machine as a closed dialog of the matching kind. Any other id needs no action.
        switch(request.mDialogId) {
            case ERROR_RECORDING_EXTERNAL_APP:
            case ERROR_IN_USE_BY_ANOTHER_APPLICATION:
            case ERROR_UNKNOWN:
            case ERROR_IN_USE_BY_SD_CARD:
                PlatformCapability.setDeviceError(true);
                exitByError();
                break;
            case MEMORY_UNAVAILABLE_FATAL:
            case THERMAL_CRITICAL:
            case LOW_BATTERY_CRITICAL_ON_RECORDING:
            case LOW_BATTERY_CRITICAL_ON_IDLE:
            case PROJECT_LOAD_FAILED:
                mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_DIALOG_CLOSED,
                        UiComponentKind.FATAL_ALERT_DIALOG);
                break;
            // Does not set the flag, so whether the process is killed depends on a device error
            // flagged earlier.
            case ERROR_USE_OF_CAMERA_RESTRICTED:
                exitByError();
                break;
            case MEMORY_FULL:
            case MEMORY_FULL_SD:
            case MEMORY_UNAVAILABLE:
            case UNMOUNTED_SD:
            case MAX_FILESIZE_REACHED:
            case MAX_DURATION_REACHED:
                mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_DIALOG_CLOSED,
                        UiComponentKind.NOTICE_DIALOG);
                break;
            default:
                break;
        }
    }

    /**
     * With the flag set, the activity finishes and kills the process, or the process is killed
     * directly when there is no activity. Without the flag, only the activity finishes, and
     * nothing happens if it is null.
     */
    private void exitByError() {
        if (PlatformCapability.hasDeviceError()) {
            if (mActivity != null) {
                mActivity.finishAndKillProcess();
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else {
            if (mActivity != null) {
                mActivity.finish();
            }
        }
    }

    @Override
    public void onClick(MessageDialogRequest request, int which) {
        CamLog.d("message dialog click: " + request);
        if (request == null) {
            return;
        }

        switch (request.mDialogId) {
            case ACCEPT_PRIVACY_POLICY:
            case DECLINE_PRIVACY_POLICY:
                // Both privacy dialogs record the answer the same way. Positive enables IddUtil
                // and stores true, negative disables it and stores false, and apply() persists the
                // choice; any other button changes nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    IddUtil.setIddEnabled(true);
                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY, true);
                    CinemaSettings.getInstance().apply();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    IddUtil.setIddEnabled(false);
                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY, false);
                    CinemaSettings.getInstance().apply();
                }
                break;
            case PERSONAL_DATA:
                // Positive or neutral on the personal data dialog asks the activity to show the
                // acceptance dialog again. The footer link in the privacy dialog leads here by
                // dismissing that dialog and showing PERSONAL_DATA.
                if(mActivity != null && (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL)) {
                    mActivity.requestShowDialog(DialogId.ACCEPT_PRIVACY_POLICY);
                }
                break;
            default:
                break;
        }
    }
}
