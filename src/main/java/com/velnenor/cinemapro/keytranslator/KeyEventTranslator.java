/*
 * Turns an Android key code into a TranslatedKeyCode. Back, enter/D-pad centre, menu and focus
 * keys map to fixed values, and any other code gives NONE. The camera key and both volume keys
 * look up the user's setting in CinemaSettings on every call, so the same key can give different
 * results as the setting changes. When a key press is turned into RECORDING, or into GRAB from the
 * camera key, the method also records the capture trigger with ResearchUtil.
 */
package com.velnenor.cinemapro.keytranslator;

import android.view.KeyEvent;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.parameters.CameraKey;
import com.velnenor.cinemapro.setting.parameters.VolumeKey;

/**
 * Translate Key Event's Key Code to enum.
 */
public class KeyEventTranslator {

    /**
     * Enum for translated key code.
     */
    public enum TranslatedKeyCode {
        /**
         * For unknown key code.
         */
        NONE,
        /**
         * For recording key.
         */
        RECORDING,
        /**
         * For grab key.
         */
        GRAB,
        /**
         * For volume key volume mode.
         */
        VOLUME,
        /**
         * For Off.
         */
        OFF,
        /**
         * For back key.
         */
        BACK,
        /**
         * For enter key.
         */
        ENTER,
        /**
         * For menu key.
         */
        MENU,
        /**
         * For focus key.
         */
        FOCUS,
        /**
         * For Volume key manual focus mode (volume up).
         */
        MANUAL_FOCUS_UP,
        /**
         * For Volume key manual focus mode (volume down).
         */
        MANUAL_FOCUS_DOWN,
        /**
         * For Volume key zoom mode (volume up).
         */
        ZOOM_UP,
        /**
         * For Volume key zoom mode (volume down).
         */
        ZOOM_DOWN
    }

    /**
     * Translate Key Code to TranslatedKeyCode.
     * @param keyCode Key Code.
     * @return Translated Key Code.
     */
    public static TranslatedKeyCode translateKeyCode(int keyCode) {
        // Every branch assigns result, so there is a single return at the end.
        TranslatedKeyCode result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                result = TranslatedKeyCode.BACK;
                break;
            // Both the D-pad centre key and the enter key give ENTER.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                result = TranslatedKeyCode.ENTER;
                break;
            case KeyEvent.KEYCODE_MENU:
                result = TranslatedKeyCode.MENU;
                break;
            case KeyEvent.KEYCODE_CAMERA:
                // The setting is read on each press, not cached.
                CameraKey cameraKey = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_CAMERA_KEY);
                // An unset camera-key setting behaves like RECORDING, including recording the
                // CAMERA_KEY trigger.
                if (cameraKey == null) {
                    result = TranslatedKeyCode.RECORDING;
                    ResearchUtil.getInstance().setCaptureTrigger(Event.CaptureTrigger.CAMERA_KEY
                            .toString());
                } else {
                    switch (cameraKey) {
                        case RECORDING:
                            result = TranslatedKeyCode.RECORDING;
                            ResearchUtil.getInstance().setCaptureTrigger(Event.CaptureTrigger
                                    .CAMERA_KEY.toString());
                            break;
                        case GRAB:
                            result = TranslatedKeyCode.GRAB;
                            ResearchUtil.getInstance().setCaptureTrigger(Event.CaptureTrigger
                                    .CAMERA_KEY.toString());
                            break;
                        // OFF records no capture trigger.
                        case OFF:
                            result = TranslatedKeyCode.OFF;
                            break;
                        // An unexpected setting value is logged and falls back to RECORDING, but,
                        // unlike the RECORDING case, no trigger is recorded.
                        default:
                            CamLog.e("Camera key parameter is invalid state.");
                            result = TranslatedKeyCode.RECORDING;
                            break;
                    }

                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Both volume keys share one setting; the key's direction matters only for FOCUS
                // and ZOOM.
                VolumeKey volumeKey = CinemaSettings.getInstance().get(CinemaSettingKeys
                        .KEY_VOLUME_KEY);
                // An unset volume-key setting gives OFF, so the key is not used by the camera.
                if (volumeKey == null) {
                    result = TranslatedKeyCode.OFF;
                } else {
                    switch (volumeKey) {
                        // RECORDING is the only volume-key mode that records a capture trigger,
                        // and it records VOLUME_KEY.
                        case RECORDING:
                            result = TranslatedKeyCode.RECORDING;
                            ResearchUtil.getInstance().setCaptureTrigger(Event.CaptureTrigger
                                    .VOLUME_KEY.toString());
                            break;
                        case VOLUME:
                            result = TranslatedKeyCode.VOLUME;
                            break;
                        case FOCUS:
                            // For example, volume down with the FOCUS setting gives
                            // MANUAL_FOCUS_DOWN, and volume up gives MANUAL_FOCUS_UP.
                            result = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                                    ? TranslatedKeyCode.MANUAL_FOCUS_DOWN : TranslatedKeyCode.MANUAL_FOCUS_UP;
                            break;
                        case ZOOM:
                            // For example, volume up with the ZOOM setting gives ZOOM_UP, and
                            // volume down gives ZOOM_DOWN.
                            result = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                                    ? TranslatedKeyCode.ZOOM_DOWN : TranslatedKeyCode.ZOOM_UP;
                            break;
                        case OFF:
                            result = TranslatedKeyCode.OFF;
                            break;
                        // An unexpected setting value is logged and falls back to OFF, as an unset
                        // one does.
                        default:
                            CamLog.e("Volume key parameter is invalid state.");
                            result = TranslatedKeyCode.OFF;
                            break;
                    }

                }
                break;
            case KeyEvent.KEYCODE_FOCUS:
                result = TranslatedKeyCode.FOCUS;
                break;
            // Key codes not listed above, such as the home key, give NONE.
            default:
                result = TranslatedKeyCode.NONE;
                break;
        }
        return result;
    }

}
