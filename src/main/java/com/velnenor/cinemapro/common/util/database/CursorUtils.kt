package com.velnenor.cinemapro.common.util.database

import android.database.Cursor
import android.database.MatrixCursor

object CursorUtils {

    /**
     * Copies every row of [cursor] into memory and closes it, so the result stays readable after
     * its database is closed. Integers come back as Long and reals as Double.
     *
     * @return the copy, or null for a null cursor.
     */
    @JvmStatic
    fun extract(cursor: Cursor?): Cursor? {
        cursor ?: return null
        return cursor.use { c ->
            MatrixCursor(c.columnNames, c.count).apply {
                while (c.moveToNext()) {
                    addRow(Array(c.columnCount) { i ->
                        when (c.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                            Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                            else -> c.getString(i)
                        }
                    })
                }
            }
        }
    }
}
