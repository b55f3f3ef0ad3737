/*
 * Stores per-project metadata in a database reached through ProjectDatabaseManager, with the
 * project name and StorageType passed through on every call. DatabaseMetadata names a key/value
 * table whose values go in typed columns, while ContentMetadata names the per-file columns and
 * holds static helpers. Each helper addresses rows by the DATA column, either building
 * ContentValues for an insert or passing a "DATA=?" selection with the file's value as its
 * argument for queries and deletes. The Method object holds the name of a migration operation.
 */
package com.velnenor.cinemapro.common.util.project

import android.content.ContentValues
import android.content.Context
import com.velnenor.cinemapro.common.util.database.OptCursor
import com.velnenor.cinemapro.common.util.database.set
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem
import com.velnenor.cinemapro.common.util.storage.StorageType

object ProjectDataStore {
    object Method {
        const val MIGRATION = "migration"
    }

    object DatabaseMetadata {
        const val TABLE = "matadata"
        const val KEY = "key"
        /**
         * Unlike its neighbours, this is a value for the KEY column rather than a column name.
         */
        const val KEY_PROJECT_VERSION = "project_version"
        const val INT_VALUE = "int_value"
        const val TEXT_VALUE = "text_value"
        const val REAL_VALUE = "real_value"
    }

    object ContentMetadata {
        const val TABLE = "files"
        /**
         * Every helper below selects or writes rows by this column, so it acts as the per-file
         * key.
         */
        const val DATA = "_data"
        const val FLAGGED = "flagged"
        const val LOOK = "look"
        const val RESOLUTION = "resolution"
        const val PROJECT_FPS = "project_fps"
        const val FPS = "fps"
        const val LENS = "lens"
        const val STABILIZER = "stabilizer"
        const val WHITE_BALANCE = "white_balance"
        const val TEMPERATURE = "temperature"
        const val AB = "ab"
        const val GM = "gm"
        const val ISO = "iso"
        const val SHUTTER_ANGLE = "shutter_angle"
        const val FOCUS = "focus"
        const val AUDIO_LEVEL = "audio_level"

        /**
         * Writes only DATA and FLAGGED and returns the manager's nullable insert result unchanged.
         */
        @JvmStatic
        fun setFlagged(context: Context, projectName: String, data: String,
                       flagged: Boolean, storageType: StorageType): Int? {
            return ProjectDatabaseManager.getInstance().insert(context, projectName,
                    ContentValues().apply {
                        set(DATA, data)
                        set(FLAGGED, flagged)
                    }, storageType)
        }

        /**
         * Returns false when no row matches DATA, because the loop never runs.
         */
        @JvmStatic
        fun isFlagged(context: Context, storageType: StorageType,
                      projectName: String, data: String): Boolean {
            return ProjectDatabaseManager.getInstance().query(context, projectName,
                    arrayOf(FLAGGED), "$DATA=?", arrayOf(data), null, storageType).use {
                // Wraps the raw cursor so columns can be read by name; the outer use closes the
                // raw cursor when the block ends or returns early.
                val cursor = OptCursor(it)
                // Flagged if any matching row has a non-zero flag.
                while (cursor.moveToNext()) {
                    if (cursor.getInt(FLAGGED) != 0) {
                        return true
                    }
                }
                return false
            }
        }

        /**
         * Removes every row whose DATA equals data and returns the manager's Int result as is.
         */
        @JvmStatic
        fun delete(context: Context, projectName: String, data: String, storageType: StorageType): Int {
            return ProjectDatabaseManager.getInstance().delete(context, projectName,
                    "$DATA=?", arrayOf(data), storageType)
        }

        /**
         * Writes DATA plus fourteen settings columns in one ContentValues, so a new setting must
         * be added here and in the read path below.
         */
        @JvmStatic
        fun setContentRecordSettings(context: Context, projectName: String, data: String,
                                     contentRecordSettingsItem: ContentRecordSettingsItem,
                                     storageType: StorageType): Int? {
            return ProjectDatabaseManager.getInstance().insert(context, projectName,
                    ContentValues().apply {
                        set(DATA, data)
                        set(LOOK, contentRecordSettingsItem.look)
                        set(RESOLUTION, contentRecordSettingsItem.resolution)
                        set(PROJECT_FPS, contentRecordSettingsItem.projectFps)
                        set(FPS, contentRecordSettingsItem.fps)
                        set(LENS, contentRecordSettingsItem.lens)
                        set(STABILIZER, contentRecordSettingsItem.stabilizer)
                        set(WHITE_BALANCE, contentRecordSettingsItem.whiteBalance)
                        set(TEMPERATURE, contentRecordSettingsItem.temperature)
                        set(AB, contentRecordSettingsItem.ab)
                        set(GM, contentRecordSettingsItem.gm)
                        set(ISO, contentRecordSettingsItem.iso)
                        set(SHUTTER_ANGLE, contentRecordSettingsItem.shutterAngle)
                        set(FOCUS, contentRecordSettingsItem.focus)
                        set(AUDIO_LEVEL, contentRecordSettingsItem.audioLevel)
                    }, storageType)
        }

        /**
         * Reads only the first matching row and returns null when no row matches.
         */
        @JvmStatic
        fun getContentRecordSettings(context: Context, projectName: String,
                                     data: String, storageType: StorageType): ContentRecordSettingsItem? {
            // Here the OptCursor itself is closed by use, not the raw cursor as in isFlagged.
            return OptCursor(ProjectDatabaseManager.getInstance().query(context, projectName,
                    null, "$DATA=?", arrayOf(data), null, storageType)).use {
                if (it.moveToNext()) {
                    // Arguments are positional, and their order (resolution, project fps, fps,
                    // look, ...) differs from the insert order, so any new field must go at its
                    // matching constructor position.
                    return ContentRecordSettingsItem(
                            it.getString(RESOLUTION), it.getString(PROJECT_FPS),
                            it.getString(FPS), it.getString(LOOK),
                            it.getString(LENS), it.getString(STABILIZER),
                            it.getString(WHITE_BALANCE), it.getString(TEMPERATURE),
                            it.getFloat(AB), it.getFloat(GM),
                            it.getInt(ISO), it.getFloat(SHUTTER_ANGLE),
                            it.getString(FOCUS), it.getString(AUDIO_LEVEL))
                } else {
                    null
                }
            }
        }
    }
}
