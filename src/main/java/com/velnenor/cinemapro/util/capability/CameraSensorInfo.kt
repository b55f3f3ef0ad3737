/*
 * Looks up lens details by camera sensor name in a fixed table. The details are label string
 * resource ids, supported aperture values, a focal length range in millimetres and a priority
 * number. The table is filled once in the object's initializer and is private, so nothing else
 * writes to it afterwards. Callers can check a name with isSensorNameSupported or fetch its
 * entries with getInfo, and both read the same unchanging contents.
 */
package com.velnenor.cinemapro.util.capability

import android.text.TextUtils
import com.velnenor.cinemapro.R

object CameraSensorInfo {

    /**
     * One lens entry for a sensor. A fixed lens has the same minFocalLength and maxFocalLength,
     * such as 24 and 24. The LGI12BC0 entry instead spans 85 to 125 and carries two apertures,
     * 2.3f and 2.8f. In this table, priorityNum is 1 for every 16mm entry, 2 for the 24, 26 and
     * 48mm entries and 3 for the 50mm and longer entries.
     */
    class Info(
            val focalLengthResId: Int,
            val lensResId: Int,
            val apertures: List<Float>,
            val minFocalLength: Int,
            val maxFocalLength: Int,
            val priorityNum: Int)

    /**
     * LinkedHashMap keeps keys in the order the initializer inserts them. Keys are matched exactly
     * and case-sensitively, so "sem12bc6" is not the same key as "SEM12BC6". The map's type allows
     * changes, but only the initializer writes to it.
     */
    private val INFO_MAP: MutableMap<String, List<Info>> = LinkedHashMap()

    /**
     * Runs the first time the object is accessed, so the table is complete before getInfo or
     * isSensorNameSupported can read it.
     */
    init {
        INFO_MAP["SEM12BC6"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_24mm_txt,
                        R.string.cinema_rec_2nd_value_lens_24mm_f1_7txt,
                        listOf(1.7f), 24, 24, 2))
        INFO_MAP["SEM12BC7"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_60mm_txt,
                        R.string.cinema_rec_2nd_value_lens_60mm_txt,
                        listOf(2.4f), 60, 60, 3))
        INFO_MAP["SEM12BC8"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_2txt,
                        listOf(2.2f), 16, 16, 1))
        /**
         * This sensor maps to two entries, 24mm and 48mm, both at 1.9f and priority 2. Callers of
         * getInfo must handle lists longer than one.
         */
        INFO_MAP["SEM52BC0"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_24mm_txt,
                        R.string.cinema_rec_2nd_value_lens_24mm_f1_9txt,
                        listOf(1.9f), 24, 24, 2),
                Info(R.string.cinema_rec_1st_value_lens_48mm_txt,
                        R.string.cinema_rec_2nd_value_lens_48mm_f1_9txt,
                        listOf(1.9f), 48, 48, 2))
        INFO_MAP["SEM12BC9"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_2txt,
                        listOf(2.2f), 16, 16, 1))
        INFO_MAP["SEM12BC5"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_2txt,
                        listOf(2.2f), 16, 16, 1))
        INFO_MAP["SEM12BC4"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_24mm_txt,
                        R.string.cinema_rec_2nd_value_lens_24mm_f1_7txt,
                        listOf(1.7f), 24, 24, 2))
        INFO_MAP["LGI12BC0"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_85_125mm_txt,
                        R.string.cinema_rec_2nd_value_lens_85_125mm_txt,
                        listOf(2.3f, 2.8f), 85, 125, 3))
        /**
         * A fixed 24mm lens can still list more than one aperture, here 2.0f and 4.0f. The length
         * of apertures therefore does not tell you whether the lens zooms.
         */
        INFO_MAP["SIP12BG0"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_24mm_txt,
                        R.string.cinema_rec_2nd_value_lens_24mm_f2_0txt,
                        listOf(2.0f, 4.0f), 24, 24, 2))
        INFO_MAP["SEM12BS9"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_50mm_txt,
                        R.string.cinema_rec_2nd_value_lens_50mm_txt,
                        listOf(2.4f), 50, 50, 3))
        INFO_MAP["SEM12BS8"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_2txt,
                        listOf(2.2f), 16, 16, 1))
        INFO_MAP["SEM12BC2"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_24mm_txt,
                        R.string.cinema_rec_2nd_value_lens_24mm_f1_7txt,
                        listOf(1.7f), 24, 24, 2))
        INFO_MAP["SEM12BS7"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_2txt,
                        listOf(2.2f), 16, 16, 1))
        /**
         * Two separate fixed-length entries, 70mm and 105mm, rather than one 70 to 105 range like
         * the LGI12BC0 entry. Code that reads the focal range has to treat both shapes.
         */
        INFO_MAP["LGI12BS0"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_70mm_txt,
                        R.string.cinema_rec_2nd_value_lens_70mm_f2_3txt,
                        listOf(2.3f), 70, 70, 3),
                Info(R.string.cinema_rec_1st_value_lens_105mm_txt,
                        R.string.cinema_rec_2nd_value_lens_105mm_txt,
                        listOf(2.8f), 105, 105, 3))
        INFO_MAP["SEM12BC0"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_24mm_txt,
                        R.string.cinema_rec_2nd_value_lens_24mm_f1_7txt,
                        listOf(1.7f), 24, 24, 2))
        INFO_MAP["SEM20BS0"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_70mm_txt,
                        R.string.cinema_rec_2nd_value_lens_70mm_f2_4txt,
                        listOf(2.4f), 70, 70, 3))
        INFO_MAP["SEM12BS5"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_2txt,
                        listOf(2.2f), 16, 16, 1))
        INFO_MAP["SEM12BC1"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_24mm_txt,
                        R.string.cinema_rec_2nd_value_lens_24mm_f1_7txt,
                        listOf(1.7f), 24, 24, 2))
        INFO_MAP["SEM20BS1"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_70mm_txt,
                        R.string.cinema_rec_2nd_value_lens_70mm_f2_4txt,
                        listOf(2.4f), 70, 70, 3))
        INFO_MAP["SEM12BS6"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_2txt,
                        listOf(2.2f), 16, 16, 1))
        INFO_MAP["SEM12BW1"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_26mm_txt,
                        R.string.cinema_rec_2nd_value_lens_26mm_txt,
                        listOf(1.6f), 26, 26, 2))
        INFO_MAP["SEM12BC3"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_26mm_txt,
                        R.string.cinema_rec_2nd_value_lens_26mm_txt,
                        listOf(1.6f), 26, 26, 2))
        INFO_MAP["SEM12BS4"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_52mm_txt,
                        R.string.cinema_rec_2nd_value_lens_52mm_txt,
                        listOf(2.4f), 52, 52, 3))
        INFO_MAP["SEM12BS1"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_26mm_txt,
                        R.string.cinema_rec_2nd_value_lens_26mm_txt,
                        listOf(1.6f), 26, 26, 2))
        INFO_MAP["SEM12BS2"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_52mm_txt,
                        R.string.cinema_rec_2nd_value_lens_52mm_txt,
                        listOf(2.4f), 52, 52, 3))
        INFO_MAP["SUN13BS1"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_4txt,
                        listOf(2.4f), 16, 16, 1))
        INFO_MAP["SEM12BW0"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_26mm_txt,
                        R.string.cinema_rec_2nd_value_lens_26mm_txt,
                        listOf(1.6f), 26, 26, 2))
        INFO_MAP["SOI20BS0"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_4txt,
                        listOf(2.4f), 16, 16, 1))
        INFO_MAP["SOI20BS2"] = listOf(
                Info(R.string.cinema_rec_1st_value_lens_16mm_txt,
                        R.string.cinema_rec_2nd_value_lens_16mm_f2_4txt,
                        listOf(2.4f), 16, 16, 1))
    }

    @JvmStatic
    fun getInfo(sensorName: String): List<Info>? {
        // Returns null for any name that is not a key, including the empty string. Otherwise it
        // returns the stored list itself, in the order written in the initializer.
        return INFO_MAP[sensorName]
    }

    /**
     * Returns if a sensor name is supported.
     * @param sensorName The sensor name
     * @return true if the sensor name is supported.
     */
    @JvmStatic
    fun isSensorNameSupported(sensorName: String): Boolean {
        // An empty name returns false without touching the map. No key in the table is empty, so
        // this is a shortcut and does not change the result.
        if (TextUtils.isEmpty(sensorName)) {
            return false
        }
        // Gives true exactly when getInfo would return a non-null list for the same name, so
        // callers can use either check to tell whether a sensor is known.
        return INFO_MAP.containsKey(sensorName)
    }
}
