/*
 * Keeps a per-project SQLite database in the app's private files directory and mirrors it to the
 * project's folder on shared storage. open takes a lock shared by all instances, copies the
 * external file in when no private copy exists, then opens the database. close closes it, copies
 * the private file back out when asked to or after a schema upgrade, and only then releases the
 * lock, so each open must be matched by a close on the same thread. Schema creation and upgrades
 * rebuild a files table and a metadata table that holds the project version.
 */
package com.velnenor.cinemapro.common.util.project

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.velnenor.cinemapro.common.util.FileUtils
import com.velnenor.cinemapro.common.util.database.DatabaseOpenHelper
import com.velnenor.cinemapro.common.util.database.set
import com.velnenor.cinemapro.common.util.storage.StorageType
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ProjectDatabaseOpenHelper(
    private val context: Context,
    private val storageType: StorageType,
    private val projectName: String
) : DatabaseOpenHelper(
    FileUtils.concat(
        ProjectPathUtils.getPrivateDatabaseDirectoryPath(
            context,
            storageType,
            projectName
        ), ".content_info.db"
    ), DATABASE_SCHEME_VERSION
) {
    companion object {

        /**
         * Shared by every instance, so only one project database is opened and copied at a time.
         * Being reentrant, it lets the thread holding it between open and close also call delete.
         */
        private val lock = ReentrantLock()

        private const val DATABASE_SCHEME_VERSION = 4
    }

    /**
     * Set by open and by the version 3 and 4 upgrade steps; close reads it to decide whether to
     * write the private file back to shared storage.
     */
    private var needCopyToExternal: Boolean = false
    private var workDirPath: String = ProjectPathUtils.getPrivateDatabaseDirectoryPath(
            context, storageType, projectName)
    private var relativePath: String = ProjectPathUtils.getProjectRelativePath(projectName)

    /**
     * Indexed by old version minus one: entry 0 upgrades 1 to 2, and entry 2 upgrades 3 to 4.
     */
    private val upgradeToVersion = arrayOf(::upgradeToVersion2,
        ::upgradeToVersion3,
        ::upgradeToVersion4)

    init {
        openParams.setIdleConnectionTimeout(0L)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.rawQuery("PRAGMA journal_mode=delete;", null)?.use { it.moveToFirst() }
    }

    override fun onCreate(db: SQLiteDatabase) {
        super.onCreate(db)
        recreateContentMetadataTable(db, "files")
        recreateVersionTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        super.onUpgrade(db, oldVersion, newVersion)
        (oldVersion until newVersion).forEach {
            upgradeToVersion[it - 1].invoke(db)
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        super.onDowngrade(db, oldVersion, newVersion)
        // onCreate drops and recreates both tables, so a downgrade leaves an empty files table.
        onCreate(db)
    }

    fun open(needCopyToExternal: Boolean): SQLiteDatabase {
        // Released only in close, so a caller that never closes blocks every other thread that
        // opens or deletes any project database.
        lock.lock()
        this.needCopyToExternal = needCopyToExternal
        val externalFilePath = FileUtils.concat(relativePath, ".content_info.db")

        val internalFilePath = FileUtils.concat(workDirPath, ".content_info.db")
        val f = File(workDirPath)
        if (!f.exists()) {
            f.mkdirs()
        }
        // Copies in only when no private file exists and the external one does; an existing
        // private copy is opened as it is.
        if (needCopyToPrivate(externalFilePath, internalFilePath)) {
            val sourceUri =
                FileUtils.getDocumentUri(context, storageType, externalFilePath)
            if (!FileUtils.exists(context, storageType, externalFilePath) ||
                !FileUtils.copyFileToPrivate(context, sourceUri, internalFilePath)) {
                // A failed copy is only reported, and the open still goes ahead on whatever
                // private file exists.
                ProjectDatabaseCopyResultNotifier.notifyError()
            }
        }
        return super.open()
    }

    fun delete() {
        lock.withLock {
            // Only the private copy is removed; deleteDatabase also removes SQLite's side files,
            // such as the journal.
            val f = File(databasePath)
            if (f.exists()) {
                SQLiteDatabase.deleteDatabase(f)
            }
        }
    }

    override fun close() {
        super.close()

        val internalFilePath = FileUtils.concat(workDirPath, ".content_info.db")
        val externalFilePath = FileUtils.concat(relativePath, ".content_info.db")

        // Copies out only when the private file exists, the flag is set, and mDatabase is null.
        if (needCopyToExternal(internalFilePath)) {
            if (!FileUtils.exists(context, storageType, relativePath)) {
                FileUtils.mkdirs(context, storageType, relativePath)
            }
            val uri = FileUtils.createNewFile(context, storageType, externalFilePath)
            // A null uri or a failed copy is only reported, and the lock is still released below.
            if (uri == null || !FileUtils.copyFileToExternal(context, internalFilePath, uri)) {
                ProjectDatabaseCopyResultNotifier.notifyError()
            }
        }

        // Releases the hold taken in open; ReentrantLock requires this to run on the thread that
        // called open.
        lock.unlock()
    }

    private fun needCopyToPrivate(srcPath: String, dstPath: String): Boolean {
        return !File(dstPath).exists() && FileUtils.exists(context, storageType, srcPath)
    }

    private fun needCopyToExternal(srcPath: String): Boolean {
        return File(srcPath).exists() && needCopyToExternal && mDatabase == null
    }

    /**
     * Each step builds the table with the full current column list and then copies only the
     * columns that exist at the old version. From version 1 only _data and flagged carry over, and
     * the rest become NULL or their defaults. Unlike steps 3 and 4, this one does not set
     * needCopyToExternal.
     */
    internal fun upgradeToVersion2(db: SQLiteDatabase) {
        with(ProjectDataStore.ContentMetadata) {
            db.execSQL("DROP TABLE IF EXISTS files_tmp;")

            recreateContentMetadataTable(db, "files_tmp")

            db.execSQL("""
                |INSERT INTO files_tmp (_data, flagged)
                |SELECT _data, flagged FROM files;
                """.trimMargin())
            db.execSQL("DROP TABLE files;")
            db.execSQL("ALTER TABLE files_tmp RENAME TO files;")
        }
        recreateVersionTable(db)
    }

    internal fun upgradeToVersion3(db: SQLiteDatabase) {
        with(ProjectDataStore.ContentMetadata) {
            // recreateContentMetadataTable drops files_tmp first, so a table left over from an
            // interrupted run does not block this step.
            recreateContentMetadataTable(db, "files_tmp")

            db.execSQL("""
                |INSERT INTO files_tmp (_data, flagged, look)
                |SELECT _data, flagged, look FROM files;
                """.trimMargin())
            db.execSQL("DROP TABLE files;")
            db.execSQL("ALTER TABLE files_tmp RENAME TO files;")
        }
        recreateVersionTable(db)
        // Forces close to write the upgraded file back even when open was called with false.
        needCopyToExternal = true
    }

    internal fun upgradeToVersion4(db: SQLiteDatabase) {
        with(ProjectDataStore.ContentMetadata) {
            recreateContentMetadataTable(db, "files_tmp")

            db.execSQL("""
                |INSERT INTO files_tmp
                |(_data, look, flagged, resolution, project_fps, fps, lens,
                |stabilizer, white_balance, temperature, ab, gm, iso, shutter_angle, focus,
                |audio_level)
                |SELECT _data, look, flagged, resolution, project_fps, fps, lens,
                |stabilizer, white_balance, temperature, ab, gm, iso, shutter_angle, focus,
                |audio_level FROM files;
                """.trimMargin())
            db.execSQL("DROP TABLE files;")
            db.execSQL("ALTER TABLE files_tmp RENAME TO files;")
        }
        recreateVersionTable(db)
        needCopyToExternal = true
    }

    /**
     * Drops tableName if it is present and creates it with the current schema. It serves both the
     * live files table and the files_tmp staging table.
     */
    private fun recreateContentMetadataTable(db: SQLiteDatabase, tableName: String) {
        with(ProjectDataStore.ContentMetadata) {
            db.execSQL("DROP TABLE IF EXISTS $tableName;")

            db.execSQL("""
                |CREATE TABLE $tableName (
                |_data    TEXT      PRIMARY KEY       NOT NULL,
                |look    TEXT,
                |flagged INTEGER,
                |resolution TEXT,
                |project_fps TEXT,
                |fps TEXT,
                |lens TEXT,
                |stabilizer TEXT,
                |white_balance TEXT,
                |temperature TEXT,
                |ab FLOAT    DEFAULT 0,
                |gm FLOAT    DEFAULT 0,
                |iso INTEGER   DEFAULT 0,
                |shutter_angle REAL    DEFAULT 0,
                |focus TEXT,
                |audio_level TEXT
                |);
                """.trimMargin())
        }
    }

    private fun recreateVersionTable(db: SQLiteDatabase) {
        with(ProjectDataStore.DatabaseMetadata) {
            db.execSQL("DROP TABLE IF EXISTS matadata;")

            db.execSQL("""
                |CREATE TABLE matadata (
                |key           TEXT    PRIMARY KEY NOT NULL,
                |int_value     INTEGER,
                |text_value    TEXT,
                |real_value    REAL
                |);
                """.trimMargin())
        }

        // Stores the project's version from its project info as project_version; when
        // loadProjectInfo returns null, the table is left empty.
        CinemaProject.loadProjectInfo(context, storageType, projectName)?.let {
            db.insert("matadata", null, ContentValues().apply {
                set("key", "project_version")
                set("int_value", it.mVersion)
            })
        }
    }
}
