package com.velnenor.cinemapro.common.util.database

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.net.Uri

/**
 * A cursor that may be given no cursor at all, and reads columns by name.
 *
 * A null cursor (a query that failed or found no provider) reads as an empty cursor. A column the
 * cursor does not have reads as null or 0, as does a null value.
 */
class OptCursor(cursor: Cursor?) : CursorWrapper(cursor ?: NullCursor()) {

    /** Queries every column of [uri]. */
    constructor(context: Context, uri: Uri) :
            this(context.contentResolver.query(uri, null, null, null, null))

    fun getString(columnName: String): String? {
        val index = getColumnIndex(columnName)
        return if (index < 0) null else getString(index)
    }

    fun getInt(columnName: String): Int {
        val index = getColumnIndex(columnName)
        return if (index < 0) 0 else getInt(index)
    }

    fun getLong(columnName: String): Long {
        val index = getColumnIndex(columnName)
        return if (index < 0) 0L else getLong(index)
    }

    fun getFloat(columnName: String): Float {
        val index = getColumnIndex(columnName)
        return if (index < 0) 0f else getFloat(index)
    }
}
