package com.velnenor.cinemapro.common.util.project

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.os.CancellationSignal
import com.velnenor.cinemapro.common.util.database.CursorUtils
import com.velnenor.cinemapro.common.util.database.DatabaseOpenHelper
import com.velnenor.cinemapro.common.util.storage.StorageType
import java.io.File
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/**
 * Manages the per-project databases and their open helpers.
 *
 */
public class ProjectDatabaseManager {
    /**
     * singleton instance of ProjectDatabaseManager for application-wide use
     */
    public companion object {
        private var instance: ProjectDatabaseManager? = null

        /**
         * This is a singleton method to return the instance of the
         * ProjectDatabaseManager.
         */
        @JvmStatic
        public fun getInstance(): ProjectDatabaseManager =
            instance ?: synchronized(this) {
                // The second check runs under the lock, so two threads that both saw null still
                // create only one instance.
                instance ?: ProjectDatabaseManager().also { instance = it }
            }
    }

    /**
     * Open helpers keyed by the private database directory path of a project
     */
    private val databases: ConcurrentMap<String, DatabaseOpenHelper> = ConcurrentHashMap()

    /**
     * query Android API.
     * Behaves as ContentProvider.query in a similar way.
     *
     * @param context A Context object
     * @param projectName A string indicates which specific project to query
     * from
     * @param projection The list of columns to populate if it is null
     * populates all columns.
     * @param selection A filter declaring which rows to return, formatted
     * as an SQL WHERE clause
     * @param selectionArgs You may include ?s in selection. The values 
     * from selectionArgs, in order that they appear in the selection,
     * will be used to replace the question marks
     * @param sortOrder (Optional) The sort order for the returned rows,
     * formatted as an SQL ORDER BY clause (excluding the ORDER BY itself).
     * Passing null will use the default sort order.
     * @param storageType A StorageType value.
     * @return A Cursor object returned by a query.
     */
    public fun query(
        context: Context,
        projectName: String,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
        storageType: StorageType
    ): Cursor? =
        query(context, projectName, projection, selection, selectionArgs, sortOrder, null, storageType)

    /**
     * query Android API.
     * Behaves as ContentProvider.query in a similar way.
     *
     * @param context A Context object
     * @param projectName A string indicates which specific project to query
     * from
     * @param projection The list of columns to populate if it is null 
     * populates all columns.
     * @param selection A filter declaring which rows to return, formatted
     * as an SQL WHERE clause
     * @param selectionArgs You may include ?s in selection. The values 
     * from selectionArgs, in order that they appear in the selection,
     * will be used to replace the question marks
     * @param sortOrder (Optional) The sort order for the returned rows,
     * formatted as an SQL ORDER BY clause (excluding the ORDER BY itself).
     * Passing null will use the default sort order.
     * @param cancellationSignal May be null. Signal to cancel the
     * operation in progress.
     * @param storageType A StorageType value.
     * @return A Cursor object returned by a query.
     * If null is returned the database could not be accessed.
     */
    public fun query(
        context: Context,
        projectName: String,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
        cancellationSignal: CancellationSignal?,
        storageType: StorageType
    ): Cursor? {
        // Only SQLiteException is caught here. Other exceptions from the path lookup or the helper
        // reach the caller.
        return try {
            // The key is the project's private database directory, the same path
            // deletePrivateDatabase looks up through a file's parent. use closes the helper when
            // the block ends or throws, and the helper stays in the map for the next call.
            databases.getOrPut(
                ProjectPathUtils.getPrivateDatabaseDirectoryPath(context, storageType, projectName)
            ) { ProjectDatabaseOpenHelper(context, storageType, projectName) }.use { helper ->
                helper.openParams.removeOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                // CursorUtils.extract runs inside use, before the helper is closed, so whatever it
                // builds from the query is read while the database is still open.
                CursorUtils.extract(
                    (helper as ProjectDatabaseOpenHelper).open(false).query(
                        false,
                        "files",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder,
                        null,
                        cancellationSignal
                    )
                )
            }
        } catch (sqle: SQLiteException) {
            // Null signals that the database could not be accessed, for example when the file is
            // missing and creation is disabled. This is distinct from an empty result.
            null
        }
    }

    /**
     * insert Android API.
     * Behaves as ContentProvider.insert in a similar way.
     * If the row cannot be inserted, the row with the same "_data" value
     * is updated instead.
     *
     * @param context A Context object.
     * @param projectName A string indicates which specific project to insert
     * into.
     * @param values A set of column_name/value pairs to add to the database.
     * @param storageType A StorageType value.
     * @return The row ID of the inserted row, the number of rows updated
     * instead, or 0 on failure.
     */
    public fun insert(context: Context, projectName: String, values: ContentValues?, storageType: StorageType): Int {
        return try {
            databases.getOrPut(
                ProjectPathUtils.getPrivateDatabaseDirectoryPath(context, storageType, projectName)
            ) { ProjectDatabaseOpenHelper(context, storageType, projectName) }.use { helper ->
                helper.openParams.addOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                // Every write opens with true and query opens with false. This value is handed to
                // ProjectDatabaseOpenHelper.open unchanged.
                val db = (helper as ProjectDatabaseOpenHelper).open(true)
                // SQLiteDatabase.insert returns -1 on any failure. In that case, if values carries
                // "_data", the rows with that "_data" are updated and the update count is
                // returned. For example, a failed insert whose "_data" matches one row returns 1,
                // and a match of zero rows falls through to 0.
                db.insert("files", null, values).takeIf { it >= 0 }?.toInt()
                    ?: values?.takeIf { it.get("_data") != null }?.let { contentValues ->
                        db.update(
                            "files",
                            contentValues,
                            "_data=?",
                            arrayOf(contentValues.get("_data").toString())
                        ).takeIf { it >= 1 }
                    } ?: 0
            }
        } catch (sqle: SQLiteException) {
            // 0 is also a legal update count, so callers cannot tell failure from "nothing
            // changed".
            return 0
        }
    }

    /**
     * update Android API.
     * Behaves as ContentProvider.update in a similar way.
     *
     * @param context A Context object.
     * @param projectName A string indicates which specific project to update
     * in.
     * @param values A Map object mapping field names to new values. Passing
     * null will set all fields to null.
     * @param selection A filter declaring which rows to update, formatted
     * as an SQL WHERE clause.
     * @param selectionArgs You may include ?s in selection. The values from
     * selectionArgs, in order that they appear in the selection, will be
     * used to replace the question marks.
     * @param storageType A StorageType value.
     * @return The number of rows affected on success or 0 on failure.
     */
    public fun update(
        context: Context,
        projectName: String,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?,
        storageType: StorageType
    ): Int {
        return try {
            databases.getOrPut(
                ProjectPathUtils.getPrivateDatabaseDirectoryPath(context, storageType, projectName)
            ) { ProjectDatabaseOpenHelper(context, storageType, projectName) }.use { helper ->
                helper.openParams.removeOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                (helper as ProjectDatabaseOpenHelper).open(true).update(
                    "files",
                    values,
                    selection,
                    selectionArgs
                )
            }
        } catch (sqle: SQLiteException) {
            return 0
        }
    }

    /**
     * delete Android API.
     * Behaves as ContentProvider.delete in a similar way.
     *
     * @param context A Context object.
     * @param projectName A string indicates which specific project to delete
     * from.
     * @param selection A filter declaring which rows to delete, formatted
     * as an SQL WHERE clause.
     * @param selectionArgs You may include ?s in selection. The values
     * from selectionArgs, in order that they appear in the selection,
     * will be used to replace the question marks.
     * @param storageType A StorageType value.
     * @return The number of rows affected on success or 0 on failure.
     */
    public fun delete(
        context: Context,
        projectName: String,
        selection: String?,
        selectionArgs: Array<String>?,
        storageType: StorageType
    ): Int {
        return try {
            databases.getOrPut(
                ProjectPathUtils.getPrivateDatabaseDirectoryPath(context, storageType, projectName)
            ) { ProjectDatabaseOpenHelper(context, storageType, projectName) }.use { helper ->
                helper.openParams.removeOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                (helper as ProjectDatabaseOpenHelper).open(true).delete(
                    "files",
                    selection,
                    selectionArgs
                )
            }
        } catch (sqle: SQLiteException) {
            return 0
        }
    }

    /**
     * bulkInsert Android API.
     * behaves as ContentProvider.bulkInsert in a similar way.
     *
     * @param context A Context object.
     * @param projectName A string indicates which specific project to bulk
     * insert into.
     * @param values An arrays of values sets.
     * @param storageType A StorageType value.
     * @return The number of value sets inserted. 0 if the database could
     * not be accessed.
     */
    public fun bulkInsert(context: Context, projectName: String, values: Array<ContentValues>, storageType: StorageType): Int {
        return try {
            databases.getOrPut(
                ProjectPathUtils.getPrivateDatabaseDirectoryPath(context, storageType, projectName)
            ) { ProjectDatabaseOpenHelper(context, storageType, projectName) }.use { helper ->
                helper.openParams.addOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                (helper as ProjectDatabaseOpenHelper).open(true).let { db ->
                    db.beginTransaction()
                    try {
                        // Each element goes through insert, so the update-by-"_data" fallback
                        // applies per element. Each of those calls fetches the helper again from
                        // the map under the same key.
                        values.filter { insert(context, projectName, it, storageType) > 0 }
                            .apply {
                                // endTransaction commits only if this mark was set. An exception
                                // thrown from any element skips the mark, so the transaction is
                                // rolled back, and an SQLiteException then yields 0.
                                db.setTransactionSuccessful()
                            }.size
                    } finally {
                        // In finally, so the transaction is ended on every path, including
                        // exceptions.
                        db.endTransaction()
                    }
                }
            }
        } catch (sqle: SQLiteException) {
            // This also covers an SQLiteException from beginTransaction or open. Any partly
            // applied inserts were already rolled back by endTransaction.
            return 0
        }
    }

    /**
     * call Android API.
     * Behaves as ContentProvider.call in similar way.
     *
     * @param context A Context object.
     * @param method Command.
     * @param arg Argument.
     * @param storageType A StorageType value.
     * @return Always returns null.
     */
    public fun call(context: Context, method: String, arg: String?, storageType: StorageType): Bundle? {
        // Only "migration" with a non-null arg, the project name, does any work. Every other
        // method is ignored.
        if (method == "migration" && arg != null) {
            try {
                databases.getOrPut(
                    ProjectPathUtils.getPrivateDatabaseDirectoryPath(context, storageType, arg)
                ) { ProjectDatabaseOpenHelper(context, storageType, arg) }.use { helper ->
                    helper.openParams.addOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                    (helper as ProjectDatabaseOpenHelper).open(true).let { db ->
                        ProjectDataMigrationMethod.migration(
                            context, storageType, arg, db
                        )
                    }
                }
            } catch (sqle: SQLiteException) {
                /* empty */
            }
        }
        // Null is returned in every case, whether or not migration ran or failed.
        return null
    }

    /**
     * Deletes the files below the given path, by default
     * Context.getFilesDir(). Files of a database with an open helper
     * are deleted through that helper.
     *
     * @param context A Context object.
     * @param deletePath The path of the file or directory.
     */
    @JvmOverloads
    public fun deletePrivateDatabase(context: Context, deletePath: String = context.filesDir.absolutePath): Unit =
        File(deletePath).run {
            // A path that does not exist is a no-op.
            if (!exists()) return@run
            if (isDirectory) {
                // requireNonNull throws NullPointerException if the directory cannot be listed.
                // Children are removed first because File.delete does not remove a non-empty
                // directory.
                for (child in Objects.requireNonNull(listFiles())) {
                    deletePrivateDatabase(context, child.absolutePath)
                }
            } else {
                // A file with no parent directory is left untouched.
                val path = parentFile?.absolutePath ?: return@run
                // A file inside a directory that has a cached helper is removed by that helper,
                // and File.delete is skipped. The helper stays in the map.
                databases[path]?.let {
                    (it as ProjectDatabaseOpenHelper).delete()
                    return@run
                }
            }
            // For a directory this returns false if any child is still there, and the result is
            // ignored.
            delete()
        }

    /**
     * Opens a database and provides it to a block of code.
     *
     * @param context The context to use.
     * @param projectName A string indicates which specific project to
     * open.
     * @param storageType A StorageType value.
     * @param needCreate If true open and create files if necessary. If
     * false do not create files if they do not already exist.
     * @param needCopy Passed to ProjectDatabaseOpenHelper.open.
     * @param block A block of code that takes the open data store as
     * param.
     * @return A value returned from the block.
     */
    private fun <R> withDatabase(
        context: Context,
        projectName: String?,
        storageType: StorageType,
        needCreate: Boolean,
        needCopy: Boolean,
        block: (SQLiteDatabase) -> R
    ): R? {
        // A null project name returns null without creating or caching a helper.
        projectName ?: return null
        return try {
            databases.getOrPut(
                ProjectPathUtils.getPrivateDatabaseDirectoryPath(context, storageType, projectName)
            ) { ProjectDatabaseOpenHelper(context, storageType, projectName) }.use { helper ->
                helper.openParams.let {
                    // Both branches are needed because the cached helper keeps the flags from the
                    // previous call.
                    if (needCreate) {
                        it.addOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                    } else {
                        it.removeOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                    }
                }
                block((helper as ProjectDatabaseOpenHelper).open(needCopy))
            }
        } catch (sqle: SQLiteException) {
            // Only SQLiteException is turned into null. Other exceptions from block or the helper
            // propagate.
            return null
        }
    }
}
