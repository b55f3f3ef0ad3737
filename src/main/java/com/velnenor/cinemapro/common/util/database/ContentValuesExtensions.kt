package com.velnenor.cinemapro.common.util.database

import android.content.ContentValues

/*
 * Index operators for ContentValues, so values[key] = value puts the value under key. A null
 * string puts a NULL.
 */

operator fun ContentValues.set(key: String, value: String?) = put(key, value)

operator fun ContentValues.set(key: String, value: Int) = put(key, value)

operator fun ContentValues.set(key: String, value: Boolean) = put(key, value)

operator fun ContentValues.set(key: String, value: Float) = put(key, value)
