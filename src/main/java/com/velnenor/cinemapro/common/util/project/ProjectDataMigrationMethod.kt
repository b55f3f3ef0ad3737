/*
 * Brings a project's SQLite data up to project version 2 step by step, all inside one transaction.
 * migration reads the stored version from the "matadata" table, treating a missing row as 1. For
 * each version it runs the step found in upgradeToProjectVersion and records the next version with
 * setVersion. If any step returns false, the transaction is left uncommitted and every change is
 * rolled back. The only step, 1 to 2, queries MediaStore videos in the project's relative path and
 * writes the project's look setting into the "files" table, one row per display name.
 */
package com.velnenor.cinemapro.common.util.project

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.provider.MediaStore.MediaColumns
import com.velnenor.cinemapro.common.util.database.OptCursor
import com.velnenor.cinemapro.common.util.database.set
import com.velnenor.cinemapro.common.util.media.MediaUtils
import com.velnenor.cinemapro.common.util.storage.StorageType
import kotlin.reflect.KFunction4

/**
 * Manage the data migration between project versions.
 */
object ProjectDataMigrationMethod {

    /**
     * When the stored version is already 2 or higher, the loop does nothing and the empty
     * transaction is committed.
     */
    fun migration(context: Context, storageType: StorageType, projectName: String, db: SQLiteDatabase) {
        try {
            db.beginTransaction()
            val currentVersion = getVersion(db)
            // A version with no entry in upgradeToProjectVersion is raised without any work; a
            // step that returns false stops the loop before setTransactionSuccessful.
            for (version in currentVersion until 2) {
                val action = upgradeToProjectVersion[version]
                if (action == null || action(context, storageType, projectName, db)) {
                    setVersion(db, version + 1)
                } else {
                    // Leave without committing, so the transaction is rolled back.
                    return
                }
            }
            db.setTransactionSuccessful()
        } finally {
            // Commits only if setTransactionSuccessful ran; the early return or any exception
            // rolls back every step and every version write.
            db.endTransaction()
        }
    }

    /**
     * Returns false, which fails the whole migration, when the project info cannot be loaded.
     * Otherwise it writes each matching video row into the files table and returns true.
     */
    private fun upgradeProjectVersionFrom1To2(context: Context, storageType: StorageType, projectName: String, db: SQLiteDatabase): Boolean {
        val selectionArgs = arrayOf(ProjectPathUtils.getProjectRelativePath(projectName))
        OptCursor(context.contentResolver.query(MediaUtils.URI_VIDEOS, null, SELECTION, selectionArgs, null)).use { cursor ->
            val projectInfo = CinemaProject.loadProjectInfo(context, storageType, projectName)
                ?: return false
            while (cursor.moveToNext()) {
                // The display name, not a full path, is what gets stored in the _data column and
                // matched against it.
                val filePath = cursor.getString("_display_name")
                val v = ContentValues()
                // update the row of the file with the project look,
                // and insert it unflagged if no row exists yet
                v["_data"] = filePath
                v["look"] = projectInfo.mLookSetting
                val selectionClause = "_data=" + DatabaseUtils.sqlEscapeString(filePath)
                // update returns the number of changed rows. Zero means there is no row for this
                // file yet, so one is inserted with flagged 0, and CONFLICT_REPLACE replaces any
                // row it clashes with.
                if (db.update("files", v, selectionClause, null) == 0) {
                    v.put("flagged", 0)
                    db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            return true
        }
    }

    /**
     * Keyed by the version a step starts from. A step to version 3 needs an entry with key 2 and a
     * higher loop bound in migration.
     */
    private val upgradeToProjectVersion: Map<Int, KFunction4<Context, StorageType, String, SQLiteDatabase, Boolean>> = mapOf(
            1 to ProjectDataMigrationMethod::upgradeProjectVersionFrom1To2
    )

    /**
     * A missing project_version row counts as version 1.
     */
    private fun getVersion(db: SQLiteDatabase): Int {
        val selection = "key=" + DatabaseUtils.sqlEscapeString("project_version")
        OptCursor(db.query(false, "matadata", null, selection, null, null, null, null, null)).use { cursor ->
            return if (cursor.moveToNext()) cursor.getInt("int_value") else 1
        }
    }

    private fun setVersion(db: SQLiteDatabase, version: Int) {
        val v = ContentValues()
        v.put("int_value", version)
        val selection = "key=" + DatabaseUtils.sqlEscapeString("project_version")
        // Updates the existing row, or inserts one when the key is absent.
        if (db.update("matadata", v, selection, null) == 0) {
            v.put("key", "project_version")
            db.insert("matadata", null, v)
        }
    }

    /**
     * Matches MediaStore rows whose relative path equals the project's path, which is passed in
     * selectionArgs.
     */
    private val SELECTION by lazy { MediaColumns.RELATIVE_PATH + "=?" }
}
