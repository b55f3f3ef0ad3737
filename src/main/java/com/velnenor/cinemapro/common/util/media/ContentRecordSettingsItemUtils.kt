/*
 * Turns recorded clip settings into the text lines of a record-settings detail dialog: the file
 * path, the storage location, the frame rate, the white balance value and its accessibility
 * description, and the shutter angle with its equivalent shutter speed. Each helper is a stateless
 * @JvmStatic function on the companion object, so the helpers share no state and can be called in
 * any order from Java or Kotlin. Raw setting strings or numbers go in, and localized text comes
 * out through Context string resources and the Fps, ProjectFps, WhiteBalance, MediaUtils and
 * StorageUtil lookups. Both white balance helpers build the same A/B and G/M offset suffix from
 * the ab and gm values.
 */
package com.velnenor.cinemapro.common.util.media

import android.content.Context
import android.net.Uri
import com.velnenor.cinemapro.common.R
import com.velnenor.cinemapro.common.util.media.parameter.Fps
import com.velnenor.cinemapro.common.util.media.parameter.ProjectFps
import com.velnenor.cinemapro.common.util.media.parameter.WhiteBalance
import com.velnenor.cinemapro.common.util.storage.StorageType
import com.velnenor.cinemapro.common.util.storage.StorageUtil
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Utilities for the "Record Settings" detail dialog.
 */
class ContentRecordSettingsItemUtils {

    companion object {

        /**
         * Number of decimal places kept when a recorded frame rate is shown beside a different
         * project frame rate; extra digits are cut off, not rounded.
         */
        private const val DECIMAL_FORMAT_SCALE = 2

        // Shutter angle constant.
        private const val SHUTTER_ANGLE_MAX_VALUE = 360.0f

        /**
         * Generate file path detail dialog value.
         */
        @JvmStatic
        fun generateFilePathDetailDialogValue(context: Context, contentUri: Uri): String {
            // A content URI that cannot be resolved to a path gives an empty string instead of
            // null, so callers always get text.
            return MediaUtils.getAbsolutePathFromContentUri(context, contentUri) ?: ""
        }

        /**
         * Generate saved to detail dialog value.
         */
        @JvmStatic
        fun generateSavedToDetailDialogValue(context: Context, volumeName: String?): String {
            val type = StorageUtil.getStorageTypeFromVolumeName(volumeName)
            // Only INTERNAL and EXTERNAL_CARD have a label; any other StorageType value gives an
            // empty string.
            return when (type) {
                StorageType.INTERNAL ->
                    context.getString(R.string.cine_common_dialog_detail_internal_memory_txt)
                StorageType.EXTERNAL_CARD ->
                    context.getString(R.string.cine_common_dialog_detail_external_card_txt)
                else -> ""
            }
        }

        /**
         * Generate Fps detail dialog value.
         */
        @JvmStatic
        fun generateFpsDetailDialogValue(context: Context, fps: String, projectFps: String?): String {
            val recordFpsIntValue = Fps.getIntValue(fps)
            val projectFpsIntValue = ProjectFps.getIntValue(projectFps)
            // if fps is same to project fps, then display as "24"
            // if fps is different as project fps, then display as "50 (25)"; without a project fps,
            // as the fps alone
            return if (projectFps == null || recordFpsIntValue == projectFpsIntValue) {
                context.getString(Fps.getStringResId(fps))
            } else {
                val fpsValue = Fps.getFpsValue(fps).toString()
                val fpsStringValue = try {
                    // The rate is truncated to two decimals and its trailing zeros are dropped. A
                    // value that prints as 23.976 gives "23.97", and 50.0 gives "50":
                    // stripTrailingZeros makes 5E+1, which toPlainString writes out in full. Text
                    // that BigDecimal cannot parse is shown unchanged, so the final string looks
                    // like "23.97 (24)".
                    val bigDecimal = BigDecimal(fpsValue).setScale(DECIMAL_FORMAT_SCALE,
                            BigDecimal.ROUND_DOWN)
                    bigDecimal.stripTrailingZeros().toPlainString()
                } catch (ignored: NumberFormatException) {
                    fpsValue
                }
                "$fpsStringValue ($projectFpsIntValue)"
            }
        }

        /**
         * Generate white balance detail dialog value.
         */
        @JvmStatic
        fun generateWhiteBalanceDetailDialogValue(context: Context,
                                                  whiteBalance: String,
                                                  temperature: String?,
                                                  ab: Float,
                                                  gm: Float): String {
            // Starts from the white balance mode label, then appends an optional temperature in
            // parentheses and a parenthesized part holding the non-zero offsets.
            var whiteBalanceDetailDialogValue = context.getString(
                    WhiteBalance.getStringResId(whiteBalance))
            val resource = context.resources
            var ab_text = ""
            var gm_text = ""
            // A positive ab takes the A prefix; zero or a negative ab takes the B prefix. The
            // magnitude then loses its fractional trailing zeros and any dangling point, so -1.5f
            // gives the B prefix plus "1.5", and 10.0f gives the A prefix plus "10".
            if(ab > 0F ) {
                ab_text = resource.getString(R.string.cine_common_value_wb_ab_gm_a_txt) +
                        abs(ab).toString().replace("0+?$".toRegex(), "").replace("[.]$".toRegex(), "")
            } else {
               ab_text = resource.getString(R.string.cine_common_value_wb_ab_gm_b_txt) +
                       abs(ab).toString().replace("0+?$".toRegex(), "").replace("[.]$".toRegex(), "")
            }
            // Same rule for gm: a positive value takes the M prefix, and zero or a negative value
            // takes the G prefix.
            if(gm > 0F) {
                gm_text = resource.getString(R.string.cine_common_value_wb_ab_gm_m_txt) +
                        abs(gm).toString().replace("0+?$".toRegex(), "").replace("[.]$".toRegex(), "")
            } else {
                gm_text = resource.getString(R.string.cine_common_value_wb_ab_gm_g_txt) +
                        abs(gm).toString().replace("0+?$".toRegex(), "").replace("[.]$".toRegex(), "")
            }
            // A null or empty temperature adds nothing to the label.
            if (!temperature.isNullOrEmpty()){
                whiteBalanceDetailDialogValue =whiteBalanceDetailDialogValue +" ($temperature)"
            }
            // Only non-zero offsets are shown. If both are non-zero, both texts go in one pair of
            // parentheses; if only one is non-zero, only that text is added; if both are zero,
            // nothing is added, so the B and G texts built for zero never appear.
            if (ab !=0F && gm !=0F) {
                whiteBalanceDetailDialogValue =whiteBalanceDetailDialogValue +" ($ab_text $gm_text)"
            } else if (ab ==0F) {
                if (gm !=0F) {
                    whiteBalanceDetailDialogValue =whiteBalanceDetailDialogValue +" ($gm_text)"
                }
            } else {
                whiteBalanceDetailDialogValue =whiteBalanceDetailDialogValue +" ($ab_text)"
            }
            return whiteBalanceDetailDialogValue
        }

        /**
         * Generate white balance detail dialog view accessibility content description.
         */
        @JvmStatic
        fun generateWhiteBalanceDetailDialogDescription(context: Context,
                                                  whiteBalance: String,
                                                  temperature: String,
                                                  ab: Float,
                                                  gm: Float): String {
            var whiteBalanceDetailDialogDescription  = context.getString(
                WhiteBalance.getDescriptionResId(whiteBalance))
            // A temperature shorter than two characters is used as it is. Otherwise its last two
            // characters are dropped and the rest is parsed with toInt into the kelvin phrase;
            // this throws NumberFormatException unless the rest is an integer.
            val temperature_text = if(temperature.length < 2){
                temperature
            }else{
                val displayTemperature = temperature.substring(0, temperature.length -2)
                context.getString(
                    R.string.cine_common_value_wb_accessibility_temperature_kelvin_txt,
                    displayTemperature.toInt())
            }
            val resource = context.resources
            var ab_text = ""
            var gm_text = ""
            if(ab > 0F ) {
                ab_text = resource.getString(R.string.cine_common_value_wb_ab_gm_a_txt) +
                        abs(ab).toString().replace("0+?$".toRegex(), "").replace("[.]$".toRegex(), "")
            } else {
                ab_text = resource.getString(R.string.cine_common_value_wb_ab_gm_b_txt) +
                        abs(ab).toString().replace("0+?$".toRegex(), "").replace("[.]$".toRegex(), "")
            }
            if(gm > 0F) {
                gm_text = resource.getString(R.string.cine_common_value_wb_ab_gm_m_txt) +
                        abs(gm).toString().replace("0+?$".toRegex(), "").replace("[.]$".toRegex(), "")
            } else {
                gm_text = resource.getString(R.string.cine_common_value_wb_ab_gm_g_txt) +
                        abs(gm).toString().replace("0+?$".toRegex(), "").replace("[.]$".toRegex(), "")
            }
            // Unlike the display value, the temperature phrase follows a space instead of sitting
            // in parentheses, and only an empty string is skipped.
            if (temperature != ""){
                whiteBalanceDetailDialogDescription =
                    whiteBalanceDetailDialogDescription +" "+ temperature_text
            }
            // The offset suffix follows the same non-zero rules as
            // generateWhiteBalanceDetailDialogValue.
            if (ab !=0F && gm !=0F) {
                whiteBalanceDetailDialogDescription =
                    whiteBalanceDetailDialogDescription +" ($ab_text $gm_text)"
            } else if (ab ==0F) {
                if (gm !=0F) {
                    whiteBalanceDetailDialogDescription =
                        whiteBalanceDetailDialogDescription +" ($gm_text)"
                }
            } else {
                whiteBalanceDetailDialogDescription =
                    whiteBalanceDetailDialogDescription +" ($ab_text)"
            }
            return whiteBalanceDetailDialogDescription
        }

        /**
         *  Generate shutter angle detail dialog view value.
         */
        @JvmStatic
        fun generateShutterAngleDetailDialogValue(shutterAngle: Float,
                                                  isDropFrame: Boolean,
                                                  fpsIntValue: Int): String {

            // in case of drop frame, the actual frame rate is used for the calculation.
            // so, shutter speed can be calculated by:
            //            1 s
            //  -----------------------------  * shutterAngle
            //  Actual Frame Rate * 360
            val actualFrameRate = if (isDropFrame) {
                // Actual Frame Rate = FPS * 1000 / 1001
                fpsIntValue * 1000.0f / 1001.0f
            } else {
                fpsIntValue * 1.0f
            }

            // The shutter time is angle/360 divided by the frame rate. Its reciprocal is rounded
            // half up to one decimal and then to a whole number. For example, 180 at 24 fps gives
            // 0.5/24, a reciprocal of 48.0 and the text "180.0 (1/48)". With drop frame at 30 fps
            // the rate is 29.97, the reciprocal rounds to 59.9 and it is shown as 1/60. A zero
            // angle makes divide throw ArithmeticException; a zero fps gives an infinite double,
            // which BigDecimal rejects with NumberFormatException.
            val shutterValue = BigDecimal.ONE.divide(BigDecimal(((shutterAngle / SHUTTER_ANGLE_MAX_VALUE) / actualFrameRate).toDouble()), 1, RoundingMode.HALF_UP).setScale(0, RoundingMode.HALF_UP).toString()
            return "$shutterAngle (1/$shutterValue)"
        }

        /**
         * Generate detail dialog view text
         */
        @JvmStatic
        fun generateDetailDialogText(title: String, message: String): String {
            // Joins a label and its value with a colon and a space.
            return "$title: $message"
        }
    }
}
