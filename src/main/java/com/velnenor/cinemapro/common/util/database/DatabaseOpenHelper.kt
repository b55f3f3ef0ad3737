package com.velnenor.cinemapro.common.util.database

import android.database.sqlite.SQLiteDatabase
import java.io.Closeable
import java.io.File

/**
 * Opens the database file at an absolute path and keeps its schema at [version], in the manner
 * of SQLiteOpenHelper. Subclasses set the open flags through [openParams] before [open].
 *
 * Opens and closes are counted: a nested open returns the database already open, and only the
 * close that pairs with the first open closes it and sets [mDatabase] back to null.
 */
open class DatabaseOpenHelper(val databasePath: String, private val version: Int) : Closeable {

    /** Applied when the file is actually opened, that is on the first of nested opens. */
    val openParams: SQLiteDatabase.OpenParams.Builder = SQLiteDatabase.OpenParams.Builder()

    /** The open database, or null when every open has been closed. */
    protected var mDatabase: SQLiteDatabase? = null

    private var openCount = 0

    /** Called on every open of the file, before the version check and outside a transaction. */
    open fun onConfigure(db: SQLiteDatabase) {
    }

    /** Called inside the version transaction when the file has no version yet. */
    open fun onCreate(db: SQLiteDatabase) {
    }

    /** Called inside the version transaction when the file is older than [version]. */
    open fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Called inside the version transaction when the file is newer than [version]. */
    open fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Opens the database, or returns the one already open. Each call must be paired with a
     * [close]. A failed open counts nothing, so its paired close does nothing.
     */
    @Synchronized
    fun open(): SQLiteDatabase {
        val db = mDatabase ?: openDatabase().also { mDatabase = it }
        openCount++
        return db
    }

    /** Closes the database when this is the close of the outermost open. */
    @Synchronized
    override fun close() {
        if (openCount == 0) {
            return
        }
        openCount--
        if (openCount == 0) {
            mDatabase?.close()
            mDatabase = null
        }
    }

    private fun openDatabase(): SQLiteDatabase {
        val db = SQLiteDatabase.openDatabase(File(databasePath), openParams.build())
        try {
            onConfigure(db)
            val oldVersion = db.version
            if (oldVersion != version) {
                db.beginTransaction()
                try {
                    when {
                        oldVersion == 0 -> onCreate(db)
                        oldVersion > version -> onDowngrade(db, oldVersion, version)
                        else -> onUpgrade(db, oldVersion, version)
                    }
                    db.version = version
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        } catch (e: Exception) {
            db.close()
            throw e
        }
        return db
    }
}
