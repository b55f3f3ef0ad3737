/*
 * Turns camera setting values into Android string resource IDs for on-screen labels at three
 * lengths, for accessibility descriptions and for the titles of setting keys. Each value lookup
 * switches on the value's key, then checks the value's runtime type with instanceof before casting
 * and switching on its enum constant. Every lookup returns -1 when no pairing matches. The
 * middle-length lookup reads the current font scale and screen density on every call and, for LOOK
 * values on an enlarged display, hands off to the short-length lookup. The middle and short
 * lookups share one private ISO table, and the class holds no state beyond constant thresholds.
 */
package com.velnenor.cinemapro.configuration.parameters;

import android.content.Context;
import android.util.DisplayMetrics;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;

/**
 * Utility class to get the proper resource ID for the long value presentation,
 * the short value presentation, and the key title presentation.
 *
 */
public class UserSettingResource {

    /**
     * Reference points compared against Configuration.fontScale. NORMAL is the strict lower bound
     * and HUGE the inclusive upper bound in the enlargement test in getMiddleStringResId.
     */
    private static final float FONT_SCALE_NORMAL = 1.00f;
    private static final float FONT_SCALE_LARGE = 1.15f;
    private static final float FONT_SCALE_HUGE = 1.30f;
    private static final float FONT_SCALE_SMALL = 0.85f;

    /**
     * Get string resource ID for long version value presentation.
     *
     * @param value the value to refer
     * @return string resource id that corresponds to the argument value
     */
    public static int getLongStringResId(final UserSettingValue value) {
        // A null value yields the -1 "no resource" result instead of failing on getKey(), so
        // callers must treat -1 as "no text" rather than pass it to getString().
        if (value == null) {
            return -1;
        }
        // Only the LOOK key has a long form. Every other key falls through to the final -1, so
        // callers asking for a long label of, say, an ISO value get no resource.
        switch (value.getKey()) {
            case LOOK:
                // The key and the concrete type are checked separately. A value that reports LOOK
                // but is not a Look reaches the final -1 instead of throwing ClassCastException at
                // the cast.
                if (value instanceof Look) {
                    switch ((Look) value) {
                        case LOOK_01:
                            return R.string.cinema_rec_1st_value_look_1_txt;
                        case LOOK_02:
                            return R.string.cinema_rec_1st_value_look_2_txt;
                        case LOOK_03:
                            return R.string.cinema_rec_1st_value_look_3_txt;
                        case LOOK_04:
                            return R.string.cinema_rec_1st_value_look_4_txt;
                        case LOOK_05:
                            return R.string.cinema_rec_1st_value_look_5_txt;
                        case LOOK_06:
                            return R.string.cinema_rec_1st_value_look_6_txt;
                        case LOOK_07:
                            return R.string.cinema_rec_1st_value_look_7_txt;
                        case LOOK_08:
                            return R.string.cinema_rec_1st_value_look_8_txt;
                        // OFF maps to the same resource in the long and short tables, so it reads
                        // the same at both lengths.
                        case OFF:
                            return R.string.cinema_rec_1st_value_look_off_txt;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Shared fallback for a non-LOOK key, a non-Look object under the LOOK key, or a Look
        // constant with no case above.
        return -1;
    }

    /**
     * Get string resource ID for middle version value presentation.
     *
     * @param value the value to refer
     * @return string resource id that corresponds to the argument value
     */
    public static int getMiddleStringResId(final UserSettingValue value) {
        // Returning here also keeps a null value away from the Context lookups below, which run
        // for every key.
        if (value == null) {
            return -1;
        }

        // The application-wide context is fetched on each call rather than cached, so the result
        // follows any change the user makes to font or display size while the app runs.
        Context context = CinemaProApplication.getContext();
        // fontScale is the user's system text-size multiplier, where 1.0 is the default. For
        // example, 1.0 at any density does not count as enlarged, because it is neither above
        // NORMAL nor at least HUGE.
        float fontScale = context.getResources().getConfiguration().fontScale;
        // densityDpi reflects the current display-size setting. The test below compares it with
        // DENSITY_DEVICE_STABLE using a strict greater-than, so a device left at its stable
        // density never meets the first half of the condition.
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // Only the LOOK branch reads this flag. Every other key gets its usual middle-length text
        // however large the display is set.
        boolean isAbnormallyEnlarged = false;
        // The short LOOK text is picked when the user has raised both the font scale and the
        // display size above their defaults, or has picked a font scale of 1.30 or more alone. For
        // example, fontScale 1.15 with densityDpi above DENSITY_DEVICE_STABLE counts, 1.15 at the
        // stable density does not, and 1.30 counts at any density. The HUGE test fires for any
        // fontScale of 1.30f or above.
        if ((FONT_SCALE_NORMAL < fontScale
                && DisplayMetrics.DENSITY_DEVICE_STABLE < densityDpi)
                || (fontScale >= FONT_SCALE_HUGE)) {
            isAbnormallyEnlarged = true;
        }

        // Keys with no case here, such as WB_MODE, VIDEO_STABILIZER or PEAKING, return -1 at
        // middle length even though getShortStringResId maps them.
        switch (value.getKey()) {
            case LOOK:
                // The hand-off happens before the instanceof check. A LOOK key carrying a non-Look
                // value is passed on, and getShortStringResId also ends at -1 for it.
                if (isAbnormallyEnlarged) {
                    return getShortStringResId(value);
                }
                if (value instanceof Look) {
                    switch ((Look) value) {
                        case LOOK_01:
                            return R.string.cinema_rec_2nd_value_look_1_txt;
                        case LOOK_02:
                            return R.string.cinema_rec_2nd_value_look_2_txt;
                        case LOOK_03:
                            return R.string.cinema_rec_2nd_value_look_3_txt;
                        case LOOK_04:
                            return R.string.cinema_rec_2nd_value_look_4_txt;
                        case LOOK_05:
                            return R.string.cinema_rec_2nd_value_look_5_txt;
                        case LOOK_06:
                            return R.string.cinema_rec_2nd_value_look_6_txt;
                        case LOOK_07:
                            return R.string.cinema_rec_2nd_value_look_7_txt;
                        case LOOK_08:
                            return R.string.cinema_rec_2nd_value_look_8_txt;
                        case OFF:
                            return R.string.cinema_rec_2nd_value_look_off_txt;
                        default:
                            break;

                    }
                }
                break;
            case LENS:
                if (value instanceof Lens) {
                    // Lens values supply their own middle-length text through getTextId(). The
                    // short table instead asks the Lens for getFocalLengthResId(), so the two
                    // lengths show different kinds of lens label.
                    return value.getTextId();
                }
                break;
            case VIDEO_SIZE:
                if (value instanceof VideoSize) {
                    switch ((VideoSize) value) {
                        // _3840_2160 uses the short-length 4k resource even at middle length,
                        // while _3840_1644 and UHD below share the middle-length 4k resource, so
                        // these 4k sizes can render differently.
                        case _3840_2160:
                            return R.string.cinema_rec_1st_value_resolution_4k_txt;
                        // _2520_1080 and QUHD fall through to one shared 2k label. The same
                        // pairing is used in the short table.
                        case _2520_1080:
                        case QUHD:
                            return R.string.cinema_rec_2nd_value_resolution_2k_txt;
                        case _3840_1644:
                        case UHD:
                            return R.string.cinema_rec_2nd_value_resolution_4k_txt;
                        case _1920_1080:
                            // Full HD uses one shared resource at both middle and short length.
                            return R.string.cinema_strings_resolution_full_hd_txt;
                        default:
                            break;
                    }
                }
                break;
            case FPS:
                if (value instanceof Fps) {
                    switch ((Fps) value) {
                        // FPS_24, FPS_30 and FPS_60 map to resources named for the fractional
                        // rates 23.98, 29.97 and 59.94, so the displayed text differs from the
                        // constant names. FPS_119_88 keeps its own rate.
                        case FPS_24:
                            return R.string.cinema_rec_2nd_value_fps_23_98_txt;
                        case FPS_25:
                            return R.string.cinema_rec_2nd_value_fps_25_txt;
                        case FPS_30:
                            return R.string.cinema_rec_2nd_value_fps_29_97_txt;
                        case FPS_60:
                            return R.string.cinema_rec_2nd_value_fps_59_94_txt;
                        case FPS_119_88:
                            return R.string.cinema_rec_2nd_value_fps_119_88_txt;
                        default:
                            break;
                    }
                }
                break;
            // CaptureFps has an extra CAPTURE_FPS_120 constant that Fps lacks. It gets its own
            // label next to CAPTURE_FPS_119_88.
            case CAPTURE_FPS:
                if (value instanceof CaptureFps) {
                    switch ((CaptureFps) value) {
                        case CAPTURE_FPS_24:
                            return R.string.cinema_rec_2nd_value_capture_fps_23_98_txt;
                        case CAPTURE_FPS_25:
                            return R.string.cinema_rec_2nd_value_capture_fps_25_txt;
                        case CAPTURE_FPS_30:
                            return R.string.cinema_rec_2nd_value_capture_fps_29_97_txt;
                        case CAPTURE_FPS_60:
                            return R.string.cinema_rec_2nd_value_capture_fps_59_94_txt;
                        case CAPTURE_FPS_119_88:
                            return R.string.cinema_rec_2nd_value_capture_fps_119_88_txt;
                        case CAPTURE_FPS_120:
                            return R.string.cinema_rec_2nd_value_capture_fps_120_txt;
                        default:
                            break;
                    }
                }
                break;
            case WHITE_BALANCE:
                if (value instanceof WhiteBalance) {
                    switch ((WhiteBalance) value) {
                        case INCANDESCENT:
                            return R.string.cinema_rec_2nd_value_wb_tungsten_txt;
                        case FLUORESCENT:
                            return R.string.cinema_rec_2nd_value_wb_fluorescent_txt;
                        case DAYLIGHT:
                            return R.string.cinema_rec_2nd_value_wb_daylight_txt;
                        case CLOUDY_DAYLIGHT:
                            return R.string.cinema_rec_2nd_value_wb_cloudy_txt;
                        case SHADE:
                            return R.string.cinema_rec_2nd_value_wb_shade_txt;
                        // AUTO borrows a resource from the title group rather than the value
                        // group, unlike the other presets here.
                        case AUTO:
                            return R.string.cinema_rec_2nd_title_wb_auto_txt;
                        // The three custom and three temperature slots use the same resources in
                        // this table and the short table. Only getContentDescriptionResId gives
                        // the temperature slots different text.
                        case CUSTOM:
                            return R.string.cinema_rec_wb_setting_custom1_txt;
                        case CUSTOM2:
                            return R.string.cinema_rec_wb_setting_custom2_txt;
                        case CUSTOM3:
                            return R.string.cinema_rec_wb_setting_custom3_txt;
                        case TEMPERATURE1:
                            return R.string.cinema_rec_wb_setting_temp1_txt;
                        case TEMPERATURE2:
                            return R.string.cinema_rec_wb_setting_temp2_txt;
                        case TEMPERATURE3:
                            return R.string.cinema_rec_wb_setting_temp3_txt;
                        default:
                            break;
                    }
                }
                break;
            case ISO:
                if (value instanceof Iso) {
                    // ISO labels come from the shared table, so middle and short length always
                    // agree for ISO. A non-Iso value under the ISO key ends at -1.
                    return getIsoIntValueStringId((Iso) value);

                }
                break;
            case IRIS:
                if (value instanceof Iris) {
                    switch ((Iris) value) {
                        // Iris uses the short-length resources in this table too, so every Iris
                        // constant renders identically at middle and short length.
                        case F_1_6:
                            return R.string.cinema_rec_1st_value_iris_f_1_6_txt;
                        case F_1_7:
                            return R.string.cinema_rec_1st_value_iris_f_1_7_txt;
                        case F_2_0:
                            return R.string.cinema_rec_1st_value_iris_f_2_0_txt;
                        case F_2_2:
                            return R.string.cinema_rec_1st_value_iris_f_2_2_txt;
                        case F_2_3:
                            return R.string.cinema_rec_1st_value_iris_f_2_3_txt;
                        case F_2_4:
                            return R.string.cinema_rec_1st_value_iris_f_2_4_txt;
                        case F_2_8:
                            return R.string.cinema_rec_1st_value_iris_f_2_8_txt;
                        case F_4_0:
                            return R.string.cinema_rec_1st_value_iris_f_4_0_txt;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Reached for keys with no case, for a value whose type does not match its key, and for
        // constants absent from their inner switch.
        return -1;
    }

    /**
     * Get string resource ID for short version value presentation.
     *
     * @param value the value to refer
     * @return string resource id that corresponds to the argument value
     */
    public static int getShortStringResId(final UserSettingValue value) {
        // Unlike the other value lookups there is no null check, so the value must be non-null:
        // getKey() is called on it directly.
        switch (value.getKey()) {
            case LOOK:
                if (value instanceof Look) {
                    switch ((Look) value) {
                        // LOOK_01 and OFF reuse the long-form resources, while LOOK_02 to LOOK_08
                        // have dedicated short variants. Changing a long label for LOOK_01
                        // therefore also changes its short label.
                        case LOOK_01:
                            return R.string.cinema_rec_1st_value_look_1_txt;
                        case LOOK_02:
                            return R.string.cinema_rec_1st_value_look_2_short_txt;
                        case LOOK_03:
                            return R.string.cinema_rec_1st_value_look_3_short_txt;
                        case LOOK_04:
                            return R.string.cinema_rec_1st_value_look_4_short_txt;
                        case LOOK_05:
                            return R.string.cinema_rec_1st_value_look_5_short_txt;
                        case LOOK_06:
                            return R.string.cinema_rec_1st_value_look_6_short_txt;
                        case LOOK_07:
                            return R.string.cinema_rec_1st_value_look_7_short_txt;
                        case LOOK_08:
                            return R.string.cinema_rec_1st_value_look_8_short_txt;
                        case OFF:
                            return R.string.cinema_rec_1st_value_look_off_txt;
                        default:
                            break;
                    }
                }
                break;
            case LENS:
                if (value instanceof Lens) {
                    // The focal-length resource comes from the Lens itself, so a lens with no such
                    // resource is handled by Lens and not by this table.
                    return ((Lens) value).getFocalLengthResId();
                }
                break;
            case VIDEO_SIZE:
                if (value instanceof VideoSize) {
                    switch ((VideoSize) value) {
                        case _3840_2160:
                        // UHD shares the 4k label with _3840_2160 here, while in the middle table
                        // it shares one with _3840_1644. _3840_1644 below also shows the same 4k
                        // text, so all three 4k variants look alike at short length.
                        case UHD:
                            return R.string.cinema_rec_1st_value_resolution_4k_txt;
                        case _2520_1080:
                        case QUHD:
                            return R.string.cinema_rec_1st_value_resolution_2k_txt;
                        case _3840_1644:
                            return R.string.cinema_rec_1st_value_resolution_4k_txt;
                        case _1920_1080:
                            return R.string.cinema_strings_resolution_full_hd_txt;
                        default:
                            break;
                    }
                }
                break;
            case FPS:
                if (value instanceof Fps) {
                    switch ((Fps) value) {
                        case FPS_24:
                            return R.string.cinema_rec_1st_value_fps_23_98_txt;
                        case FPS_25:
                            return R.string.cinema_rec_1st_value_fps_25_txt;
                        case FPS_30:
                            return R.string.cinema_rec_1st_value_fps_29_97_txt;
                        case FPS_60:
                            return R.string.cinema_rec_1st_value_fps_59_94_txt;
                        case FPS_119_88:
                            return R.string.cinema_rec_1st_value_fps_119_88_txt;
                        default:
                            break;
                    }
                }
                break;
            case CAPTURE_FPS:
                if (value instanceof CaptureFps) {
                    switch ((CaptureFps) value) {
                        case CAPTURE_FPS_24:
                            return R.string.cinema_rec_1st_value_capture_fps_23_98_txt;
                        case CAPTURE_FPS_25:
                            return R.string.cinema_rec_1st_value_capture_fps_25_txt;
                        case CAPTURE_FPS_30:
                            return R.string.cinema_rec_1st_value_capture_fps_29_97_txt;
                        case CAPTURE_FPS_60:
                            return R.string.cinema_rec_1st_value_capture_fps_59_94_txt;
                        case CAPTURE_FPS_119_88:
                            return R.string.cinema_rec_1st_value_capture_fps_119_88_txt;
                        case CAPTURE_FPS_120:
                            return R.string.cinema_rec_1st_value_capture_fps_120_txt;
                        default:
                            break;
                    }
                }
                break;
            case WHITE_BALANCE:
                if (value instanceof WhiteBalance) {
                    switch ((WhiteBalance) value) {
                        case INCANDESCENT:
                            return R.string.cinema_rec_1st_value_wb_tungsten_txt;
                        case FLUORESCENT:
                            return R.string.cinema_rec_1st_value_wb_fluorescent_txt;
                        case DAYLIGHT:
                            return R.string.cinema_rec_1st_value_wb_daylight_txt;
                        case CLOUDY_DAYLIGHT:
                            return R.string.cinema_rec_1st_value_wb_cloudy_txt;
                        case SHADE:
                            return R.string.cinema_rec_1st_value_wb_shade_txt;
                        case AUTO:
                            return R.string.cinema_rec_1st_value_wb_auto_txt;
                        case CUSTOM:
                            return R.string.cinema_rec_wb_setting_custom1_txt;
                        case CUSTOM2:
                            return R.string.cinema_rec_wb_setting_custom2_txt;
                        case CUSTOM3:
                            return R.string.cinema_rec_wb_setting_custom3_txt;
                        case TEMPERATURE1:
                            return R.string.cinema_rec_wb_setting_temp1_txt;
                        case TEMPERATURE2:
                            return R.string.cinema_rec_wb_setting_temp2_txt;
                        case TEMPERATURE3:
                            return R.string.cinema_rec_wb_setting_temp3_txt;
                        default:
                            break;
                    }
                }
                break;
            // WB_MODE has a short label but no middle one. Its TEMPERATURE text here differs from
            // the accessibility text that getContentDescriptionResId returns for the same
            // constant.
            case WB_MODE:
                if (value instanceof WbMode) {
                    switch ((WbMode) value) {
                        case TEMPERATURE:
                            return R.string.cinema_rec_2nd_menu_wb_temp_txt;
                        case PRESET:
                            return R.string.cinema_rec_2nd_menu_wb_preset_txt;
                        default:
                            break;
                    }
                }
                break;
            case ISO:
                if (value instanceof Iso) {
                    // Same ISO table as the middle lookup, which is why the two lengths never
                    // differ for ISO.
                    return getIsoIntValueStringId((Iso) value);
                }
                break;
            case IRIS:
                if (value instanceof Iris) {
                    switch ((Iris) value) {
                        case F_1_6:
                            return R.string.cinema_rec_1st_value_iris_f_1_6_txt;
                        case F_1_7:
                            return R.string.cinema_rec_1st_value_iris_f_1_7_txt;
                        case F_2_0:
                            return R.string.cinema_rec_1st_value_iris_f_2_0_txt;
                        case F_2_2:
                            return R.string.cinema_rec_1st_value_iris_f_2_2_txt;
                        case F_2_3:
                            return R.string.cinema_rec_1st_value_iris_f_2_3_txt;
                        case F_2_4:
                            return R.string.cinema_rec_1st_value_iris_f_2_4_txt;
                        case F_2_8:
                            return R.string.cinema_rec_1st_value_iris_f_2_8_txt;
                        case F_4_0:
                            return R.string.cinema_rec_1st_value_iris_f_4_0_txt;
                        default:
                            break;
                    }
                }
                break;
            // VIDEO_STABILIZER, PEAKING, METERED_MANUAL and HISTOGRAM all reuse the common on and
            // off resources, so they differ on screen only through their key titles.
            case VIDEO_STABILIZER:
                if (value instanceof VideoStabilizer) {
                    switch ((VideoStabilizer) value) {
                        case ON:
                            return R.string.cinema_rec_common_value_on_txt;
                        case OFF:
                            return R.string.cinema_rec_common_value_off_txt;
                        default:
                            break;
                    }
                }
                break;
            case PEAKING:
                if (value instanceof Peaking) {
                    switch ((Peaking) value) {
                        case ON:
                            return R.string.cinema_rec_common_value_on_txt;
                        case OFF:
                            return R.string.cinema_rec_common_value_off_txt;
                        default:
                            break;
                    }
                }
                break;
            // Peaking colors have four labels. Any other PeakingColor constant reaches the final
            // -1.
            case PEAKING_COLOR:
                if (value instanceof PeakingColor) {
                    switch ((PeakingColor) value) {
                        case WHITE:
                            return R.string.cinema_rec_1st_peaking_color_white_txt;
                        case RED:
                            return R.string.cinema_rec_1st_peaking_color_red_txt;
                        case YELLOW:
                            return R.string.cinema_rec_1st_peaking_color_yellow_txt;
                        case BLUE:
                            return R.string.cinema_rec_1st_peaking_color_blue_txt;
                        default:
                            break;
                    }
                }
                break;
            case VIDEO_MFHDR:
                if (value instanceof MfHdrMode) {
                    // For multi-frame HDR, ON is shown as the high-quality label and OFF as the
                    // standard-quality label, not as on/off text.
                    switch ((MfHdrMode) value) {
                        case ON:
                            return R.string.cinema_rec_2nd_menu_hdr_quality_high_txt;
                        case OFF:
                            return R.string.cinema_rec_2nd_menu_hdr_quality_standard_txt;
                        default:
                            break;
                    }
                }
                break;
            case VIDEO_CODEC:
                if (value instanceof VideoCodec) {
                    switch ((VideoCodec) value) {
                        // Only H265 has a label. Any other VideoCodec constant reaches -1 and
                        // shows no text.
                        case H265:
                            return R.string.cinema_rec_1st_value_format_h265_txt;
                        default:
                            break;
                    }
                }
                break;
            case VIDEO_HDR:
                if (value instanceof VideoHdr) {
                    switch ((VideoHdr) value) {
                        // HDR_ON is labelled with the HLG resource, while HDR_OFF uses the common
                        // off text.
                        case HDR_ON:
                            return R.string.cinema_rec_strings_hdr_hlg_txt;
                        case HDR_OFF:
                            return R.string.cinema_rec_common_value_off_txt;
                        default:
                            break;
                    }
                }
                break;
            case METERED_MANUAL:
                if (value instanceof MeteredManual) {
                    switch ((MeteredManual) value) {
                        case ON:
                            return R.string.cinema_rec_common_value_on_txt;
                        case OFF:
                            return R.string.cinema_rec_common_value_off_txt;
                        default:
                            break;
                    }
                }
                break;
            case HISTOGRAM:
                if (value instanceof Histogram) {
                    switch ((Histogram) value) {
                        // The LUMINANCE histogram mode is shown with the common "on" text.
                        case LUMINANCE:
                            return R.string.cinema_rec_common_value_on_txt;
                        case OFF:
                            return R.string.cinema_rec_common_value_off_txt;
                        default:
                            break;
                    }
                }
                break;
            case FOCUS_RANGE:
                if (value instanceof FocusRange) {
                    switch ((FocusRange) value) {
                        case AF:
                            return R.string.cinema_rec_1st_value_focus_auto_txt;
                        case MF:
                        // DEFAULT shares the manual-focus label with MF, so only AF is shown as
                        // auto.
                        case DEFAULT:
                            return R.string.cinema_rec_1st_value_focus_manual_txt;
                        default:
                            break;
                    }
                }
                break;
            case AWB_LOCK:
                if (value instanceof AwbLock) {
                    switch ((AwbLock) value) {
                        // Only the locked state has a label. Any other AwbLock constant, including
                        // an unlocked one, returns -1 so that no text is shown.
                        case ON:
                            return R.string.cinema_rec_1st_value_wb_lock_txt;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Common fallback for unmapped keys, mismatched value types and constants missing from an
        // inner switch.
        return -1;
    }

    /**
     * Get string resource ID for normal version content description text.
     *
     * @param value the value to refer
     * @return string resource id that corresponds to the argument value
     */
    public static int getContentDescriptionResId(final UserSettingValue value) {
        // A null value returns -1 here before getKey() is reached.
        if (value == null) {
            return -1;
        }

        // Only the white-balance mode and white-balance preset have descriptions. Every other key
        // returns -1, so callers need their own fallback text.
        switch (value.getKey()) {
            case WB_MODE:
                if (value instanceof WbMode) {
                    switch ((WbMode) value) {
                        case TEMPERATURE:
                            // TEMPERATURE gets accessibility wording, while PRESET reuses its
                            // on-screen label.
                            return R.string.cinema_rec_accessibility_temperature_txt;
                        case PRESET:
                            return R.string.cinema_rec_2nd_menu_wb_preset_txt;
                        default:
                            break;
                    }
                }
                break;
            case WHITE_BALANCE:
                if (value instanceof WhiteBalance) {
                    switch ((WhiteBalance) value) {
                        case INCANDESCENT:
                            // Preset and custom entries reuse the middle-length display resources,
                            // so the description reads the same as the visible text.
                            return R.string.cinema_rec_2nd_value_wb_tungsten_txt;
                        case FLUORESCENT:
                            return R.string.cinema_rec_2nd_value_wb_fluorescent_txt;
                        case DAYLIGHT:
                            return R.string.cinema_rec_2nd_value_wb_daylight_txt;
                        case CLOUDY_DAYLIGHT:
                            return R.string.cinema_rec_2nd_value_wb_cloudy_txt;
                        case SHADE:
                            return R.string.cinema_rec_2nd_value_wb_shade_txt;
                        case AUTO:
                            return R.string.cinema_rec_2nd_title_wb_auto_txt;
                        case CUSTOM:
                            return R.string.cinema_rec_wb_setting_custom1_txt;
                        case CUSTOM2:
                            return R.string.cinema_rec_wb_setting_custom2_txt;
                        case CUSTOM3:
                            return R.string.cinema_rec_wb_setting_custom3_txt;
                        case TEMPERATURE1:
                            // The three temperature slots switch to accessibility resources
                            // instead of the display resources used in the other tables.
                            return R.string.cinema_rec_accessibility_temperature_1_txt;
                        case TEMPERATURE2:
                            return R.string.cinema_rec_accessibility_temperature_2_txt;
                        case TEMPERATURE3:
                            return R.string.cinema_rec_accessibility_temperature_3_txt;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Get title resource ID for the UserSettingKey.
     *
     * @param key the key to get title
     * @return title resource id for the key
     */
    public static int getKeyTitleResId(final UserSettingKey key) {
        // Switching on a null enum throws NullPointerException, so key must be non-null. Keys
        // without a case, such as VIDEO_CODEC, VIDEO_HDR and AWB_LOCK, return -1 although the
        // short lookup labels their values.
        switch (key) {
            case CAPTURE_FPS:
                // CAPTURE_FPS takes the general fps title, while FPS below takes the project-fps
                // title, so the two frame-rate settings are titled differently.
                return R.string.cinema_rec_2nd_title_fps_txt;
            case LENS:
                return R.string.cinema_rec_2nd_title_lens_txt;
            case FPS:
                return R.string.cinema_rec_1st_title_project_fps_txt;
            case LOOK:
                return R.string.cinema_rec_2nd_title_look_txt;
            case VIDEO_SIZE:
                return R.string.cinema_rec_2nd_title_resolution_txt;
            case IRIS:
                return R.string.cinema_rec_1st_title_iris_txt;
            case WB_MODE:
                return R.string.cinema_rec_2nd_menu_wb_mode_txt;
            case WHITE_BALANCE:
                return R.string.cinema_rec_2nd_title_wb_txt;
            case ISO:
                return R.string.cinema_rec_2nd_title_iso_txt;
            case VIDEO_STABILIZER:
                return R.string.cinema_rec_2nd_title_lens_stab_txt;
            case PEAKING:
                return R.string.cinema_rec_1st_peaking_txt;
            case PEAKING_COLOR:
                return R.string.cinema_rec_1st_peaking_color_txt;
            case METERED_MANUAL:
                return R.string.cinema_rec_2nd_menu_metered_manual_txt;
            case HISTOGRAM:
                return R.string.cinema_rec_2nd_menu_histogram_txt;
            case FOCUS_RANGE:
                return R.string.cinema_rec_2nd_title_focus_txt;
            case VIDEO_MFHDR:
                return R.string.cinema_rec_2nd_menu_hdr_quality_txt;
            case SHUTTER_SPEED:
                // SHUTTER_SPEED has a title here but no case in any value table, so its values
                // always return -1 from the value lookups.
                return R.string.cinema_rec_2nd_title_shutter_txt;
            default:
                break;
        }
        // Fallback for any key not listed above.
        return -1;
    }

    /**
     * Shared ISO table for the middle and short lookups. It pairs each of the 22 constants, from
     * ISO_25 up to ISO_3200, with its own resource. A null argument throws at the switch, and the
     * callers pass it only after an instanceof check.
     */
    private static int getIsoIntValueStringId(final Iso isoValue) {
        switch (isoValue) {
            case ISO_3200:
                return R.string.cinema_rec_strings_iso_3200_txt;
            case ISO_2500:
                return R.string.cinema_rec_strings_iso_2500_txt;
            case ISO_2000:
                return R.string.cinema_rec_strings_iso_2000_txt;
            case ISO_1600:
                return R.string.cinema_rec_strings_iso_1600_txt;
            case ISO_1250:
                return R.string.cinema_rec_strings_iso_1250_txt;
            case ISO_1000:
                return R.string.cinema_rec_strings_iso_1000_txt;
            case ISO_800:
                return R.string.cinema_rec_strings_iso_800_txt;
            case ISO_640:
                return R.string.cinema_rec_strings_iso_640_txt;
            case ISO_500:
                return R.string.cinema_rec_strings_iso_500_txt;
            case ISO_400:
                return R.string.cinema_rec_strings_iso_400_txt;
            case ISO_320:
                return R.string.cinema_rec_strings_iso_320_txt;
            case ISO_250:
                return R.string.cinema_rec_strings_iso_250_txt;
            case ISO_200:
                return R.string.cinema_rec_strings_iso_200_txt;
            case ISO_160:
                return R.string.cinema_rec_strings_iso_160_txt;
            case ISO_125:
                return R.string.cinema_rec_strings_iso_125_txt;
            case ISO_100:
                return R.string.cinema_rec_strings_iso_100_txt;
            case ISO_80:
                return R.string.cinema_rec_strings_iso_80_txt;
            case ISO_64:
                return R.string.cinema_rec_strings_iso_64_txt;
            case ISO_50:
                return R.string.cinema_rec_strings_iso_50_txt;
            case ISO_40:
                return R.string.cinema_rec_strings_iso_40_txt;
            case ISO_32:
                return R.string.cinema_rec_strings_iso_32_txt;
            case ISO_25:
                return R.string.cinema_rec_strings_iso_25_txt;
            default:
                break;
        }
        // Any Iso constant outside the 22 listed, such as a value added to the enum later, returns
        // -1 and shows no ISO text.
        return -1;
    }
}
// vim: sw=4:sts=4:et
