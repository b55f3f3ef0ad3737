package com.velnenor.cinemapro.setting.parameters;

import com.velnenor.cinemapro.R;

/**
 * Relationship with cinema pro settings' enumerations and strings.
 */
public class CinemaSettingResource {

    /**
     * Returns a resource ID of the short string to represent recording button position.
     *
     * @param value Recording button position.
     * @return Resource ID of the short string to represent recording button position.
     */
    public static int getShortStringResId(final RecordButtonPosition value) {
        // -1 means no string was found. Ids generated in R are never -1, so callers can test for
        // this value before looking up a resource.
        int id = -1;
        // A null value throws NullPointerException here, because a switch on an enum dereferences
        // it. The -1 result covers only constants with no case.
        switch (value) {
            case LOWER:
                id  = R.string.cinema_rec_2nd_menu_rec_position_lower_long_txt;
                break;
            case UPPER:
                id = R.string.cinema_rec_2nd_menu_rec_position_upper_txt;
                break;
            // Reached only by a constant with no case above, which then gets -1.
            default:
                break;
        }
        return id;
    }

    /**
     * Returns a resource ID of the short string to represent audio recording level.
     *
     * @param value Audio recording level.
     * @return Resource ID of the short string to represent audio recording level.
     */
    public static int getShortStringResId(final AudioLevel value) {
        // Each LEVEL_n maps to the audio string with the same index n. Keep this pairing when
        // levels are added or reordered.
        int id = -1;
        switch (value) {
            case LEVEL_0:
                id = R.string.cinema_rec_audio_value_0_txt;
                break;
            case LEVEL_1:
                id = R.string.cinema_rec_audio_value_1_txt;
                break;
            case LEVEL_2:
                id = R.string.cinema_rec_audio_value_2_txt;
                break;
            case LEVEL_3:
                id = R.string.cinema_rec_audio_value_3_txt;
                break;
            case LEVEL_4:
                id = R.string.cinema_rec_audio_value_4_txt;
                break;
            case LEVEL_5:
                id = R.string.cinema_rec_audio_value_5_txt;
                break;
            case LEVEL_6:
                id = R.string.cinema_rec_audio_value_6_txt;
                break;
            case LEVEL_7:
                id = R.string.cinema_rec_audio_value_7_txt;
                break;
            case LEVEL_8:
                id = R.string.cinema_rec_audio_value_8_txt;
                break;
            case LEVEL_9:
                id = R.string.cinema_rec_audio_value_9_txt;
                break;
            case LEVEL_10:
                id = R.string.cinema_rec_audio_value_10_txt;
                break;
            // All eleven current levels have cases, so only a newly added level ends here and
            // returns -1.
            default:
                break;
        }
        return id;
    }

    /**
     * Returns a resource ID of the short string to represent frame line.
     *
     * @param value Frame line.
     * @return Resource ID of the short string to represent frame line.
     */
    public static int getShortStringResId(final FrameLine value) {
        int id = -1;
        switch (value) {
            // The ratio names map to strings whose digits drop the underscores: _2_39_1 maps to
            // the 239_1 string.
            case _2_39_1:
                id = R.string.cinema_rec_1st_value_frame_239_1_txt;
                break;
            case _2_00_1:
                id = R.string.cinema_rec_1st_value_frame_200_1_txt;
                break;
            case _16_9:
                id = R.string.cinema_rec_1st_value_frame_16_9_txt;
                break;
            case _4_3:
                id = R.string.cinema_rec_1st_value_frame_4_3_txt;
                break;
            // OFF reuses the shared common "off" string, the same one that GridLine.OFF uses.
            case OFF:
                id = R.string.cinema_rec_common_value_off_txt;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Returns a resource ID of the short string to represent grid line.
     *
     * @param value Grid line.
     * @return Resource ID of the short string to represent grid line.
     */
    public static int getShortStringResId(final GridLine value) {
        int id = -1;
        switch (value) {
            case ON:
                id = R.string.cinema_rec_common_value_on_txt;
                break;
            case OFF:
                id = R.string.cinema_rec_common_value_off_txt;
                break;
            // Both ON and OFF have cases, so only a newly added constant gets -1.
            default:
                break;
        }
        return id;
    }

    /**
     * Returns a resource ID of the short string to represent focus speed.
     *
     * @param value Focus speed.
     * @return Resource ID of the short string to represent focus speed.
     */
    public static int getShortStringResId(final FocusSpeed value) {
        int id = -1;
        switch (value) {
            // A constant's name is its speed times 1000, while the string name holds the speed
            // itself: _100 is 0.1f and maps to the 0_1 string.
            case _100:
                id = R.string.cinema_rec_3rd_value_focus_speed_0_1_txt;
                break;
            case _500:
                id = R.string.cinema_rec_3rd_value_focus_speed_0_5_txt;
                break;
            case _1000:
                id = R.string.cinema_rec_3rd_value_focus_speed_1_0_txt;
                break;
            case _1500:
                id = R.string.cinema_rec_3rd_value_focus_speed_1_5_txt;
                break;
            case _2000:
                id = R.string.cinema_rec_3rd_value_focus_speed_2_0_txt;
                break;
            case _2500:
                id = R.string.cinema_rec_3rd_value_focus_speed_2_5_txt;
                break;
            case _3000:
                id = R.string.cinema_rec_3rd_value_focus_speed_3_0_txt;
                break;
            // All seven speeds have cases, so only a newly added speed falls through to -1.
            default:
                break;
        }
        return id;
    }

    /**
     * Returns a resource ID of the short string to represent microphone.
     *
     * @param value Microphone.
     * @return Resource ID of the short string to represent microphone.
     */
    public static int getShortStringResId(final Mic value) {
        int id = -1;
        switch (value) {
            case REAR:
                id = R.string.cinema_rec_audio_mic_value_rear_txt;
                break;
            case LR:
                id = R.string.cinema_rec_audio_mic_value_lr_txt;
                break;
            // Only REAR and LR have cases, and any other constant returns -1.
            default:
                break;
        }
        return id;
    }

    /**
     * Returns a resource ID of the short string to represent camera key.
     *
     * @param value Camera key.
     * @return Resource ID of the short string to represent camera key.
     */
    public static int getShortStringResId(final CameraKey value) {
        int id = -1;
        switch (value) {
            case RECORDING:
                id = R.string.cinema_rec_2nd_menu_rec_hw_assign_camera_rec_txt;
                break;
            case GRAB:
                id = R.string.cinema_rec_2nd_menu_rec_hw_assign_camera_grab_txt;
                break;
            // OFF maps to the camera-key "no" string, not the common "off" string used by
            // FrameLine and GridLine.
            case OFF:
                id = R.string.cinema_rec_2nd_menu_rec_hw_assign_camera_no_txt;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Returns a resource ID of the short string to represent volume key.
     *
     * @param value Volume key.
     * @return Resource ID of the short string to represent volume key.
     */
    public static int getShortStringResId(final VolumeKey value) {
        int id = -1;
        switch (value) {
            case RECORDING:
                id  = R.string.cinema_rec_2nd_menu_rec_hw_assign_vol_rec_txt;
                break;
            case VOLUME:
                id  = R.string.cinema_rec_2nd_menu_rec_hw_assign_vol_volume_txt;
                break;
            case FOCUS:
                id  = R.string.cinema_rec_2nd_menu_rec_hw_assign_vol_focus_txt;
                break;
            case ZOOM:
                id  = R.string.cinema_rec_2nd_menu_rec_hw_assign_vol_zoom_txt;
                break;
            // OFF maps to the volume-key "no" string, not the common "off" string.
            case OFF:
                id  = R.string.cinema_rec_2nd_menu_rec_hw_assign_vol_no_txt;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Returns a resource ID of the short string to represent remaining memory format.
     *
     * @param value Remaining memory format.
     * @return Resource ID of the short string to represent remaining memory format.
     */
    public static int getShortStringResId(final RemainingMemoryFormat value) {
        int id = -1;
        switch (value) {
            case CAPACITY:
                id  = R.string.cinema_rec_2nd_menu_remaining_memory_capacity_txt;
                break;
            case TIME:
                id  = R.string.cinema_rec_2nd_menu_remaining_memory_time_txt;
                break;
            // Only CAPACITY and TIME have cases, and any other constant returns -1.
            default:
                break;
        }
        return id;
    }

}
