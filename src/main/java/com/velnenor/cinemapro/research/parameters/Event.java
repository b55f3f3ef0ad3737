/*
 * Groups enums that name research events and the values logged with them, such as capture
 * triggers, menu settings, thermal mitigation steps and where a zoom change came from. Enums that
 * implement the private Action marker describe something the user or the system did, and ForceQuit
 * implements Label. The code holds no state, and most enums are plain constants. Only ForceQuit
 * has logic: it maps a recording flag to one of its values.
 */
package com.velnenor.cinemapro.research.parameters;

public class Event {
    public static final String TAG = "Event";

    public enum CaptureTrigger {
        SW_BUTTON,
        CAMERA_KEY,
        VOLUME_KEY
    }

    public enum RecordButtonPosition {
        RECORD_BUTTON_POSITION
    }

    public enum VolumeKey {
        VOLUME_KEY
    }

    public enum CameraKey {
        CAMERA_KEY
    }

    public enum GlobalMenuSetting {
        WIND_NOISE_REDUCTION,
        METER_MANUAL,
        TIPS;
    }

    public enum WindNoiseReduction {
        START
    }

    public enum Tips {
        START
    }

    public enum CreateProjectAction implements Action {
        CREATE, CANCEL, LOAD
    }

    public enum Mic {
        MIC, EXTERNAL
    }

    public enum FrameLine {
        FRAME_LINE
    }

    public enum Disp {
        DISP
    }

    public enum Gridline {
        GRID_LINE
    }

    public enum HorizontalLevelMeter {
        HORIZONTAL_LEVEL_METER
    }

    public enum ChangeSettingAction implements Action {
        SET, CANCEL
    }

    public enum LaunchedBy {
        HOME, CINEMA_ARCHIVE
    }

    public enum StopOperation implements Action {
        USER_STOP, THERMAL_STOP
    }

    /**
     * The startup variants are separate constants from the plain ones, so the same heat condition
     * is reported differently depending on whether it happened at startup.
     */
    public enum ThermalMitigation implements Action {
        FAIL_TO_START,
        FORCE_QUIT,
        HEATED_OVER_COOLING_LOW,
        HEATED_OVER_COOLING_ULTRA_LOW,
        HEATED_OVER_COOLING_LOW_ON_STARTUP,
        HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP,
    }

    public enum SetShutterSpeedType {
        AUTO;
    }

    public enum Afkey {
        POS_A, POS_B, VOL_PLUS, VOL_MINUS, UP, DOWN, CENTER;
    }

    public enum ChangeLocation {
        MENU, ZOOM_SLIDER, T_W_BUTTON, VOLUME_KEY, AUTO_BUTTON, PREVIEW_FOOTER, PREVIEW_TAB;
    }

    public enum ForceQuit implements Label {
        DURING_PREVIEW, DURING_RECORDING;

        /**
         * true gives DURING_RECORDING and false gives DURING_PREVIEW, so callers pass their
         * current recording state directly.
         */
        public static ForceQuit getType(boolean isRecording) {
            return isRecording ? DURING_RECORDING : DURING_PREVIEW;
        }
    }

    public enum MemoryOrRecall {
        MEMORY, RECALL;
    }

    public enum Temperature {
        TEMPERATURE
    }

    public enum Zoom {
        ZOOM;
    }

    public enum RemainingMemoryFormat {
        REMAINING_MEMORY_FORMAT
    }

    /**
     * These marker interfaces have no members and are private, so only enums nested in this class
     * can implement them, and outside code cannot use them as types.
     */
    private interface Action {}
    private interface Label {}
}
