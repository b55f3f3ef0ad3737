/*
 * Exposes the app's default shared preferences through a content provider. Query reads one key,
 * taking the key and the value type from the URI path. Insert writes a batch of values and then
 * sends a change notification on a per-key URI for each key it wrote or removed. The subclass
 * passes in the authority used to build those URIs. Delete, update and getType only return 0 or
 * null.
 */
package com.sonyericsson.album.common.util.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Content provider for shared preferences.
 *
 * The uri path holds the preference key followed by the requested {@code Preferences.Type}.
 * Boolean and contains results are returned as 1 or 0.
 */
public abstract class PreferencesProvider extends ContentProvider {

    /**
     * Used only in insert, to build the per-key URIs that receive change notifications.
     */
    private final String mAuthority;

    /**
     * Create provider.
     * @param authority Authority to use for preferences, should correspond to manifest.
     */
    public PreferencesProvider(String authority) {
        mAuthority = authority;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The path needs at least two segments, or get throws; for example /dark_mode/BOOLEAN
        // gives key dark_mode and type BOOLEAN.
        String key = uri.getPathSegments().get(0);
        String type = uri.getPathSegments().get(1);
        Object value;
        // The single column is named after the key; if the key is absent the cursor has no rows,
        // so callers never see a default value.
        MatrixCursor cursor = new MatrixCursor(new String[] { key });
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        if (preferences.contains(key)) {
            MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
            if (Preferences.Type.BOOLEAN.name().equals(type)) {
                // Booleans are returned as the integers 1 or 0.
                value = preferences.getBoolean(key, false) ? 1 : 0;
            } else if (Preferences.Type.INTEGER.name().equals(type)) {
                value = preferences.getInt(key, 0);
            } else if (Preferences.Type.STRING.name().equals(type)) {
                value = preferences.getString(key, null);
            } else if (Preferences.Type.CONTAINS.name().equals(type)) {
                // This branch always yields 1, because it is reached only when the key exists.
                value = preferences.contains(key) ? 1 : 0;
            } else {
                // This throws only for a stored key; an absent key returns an empty cursor
                // whatever the type is.
                throw new IllegalArgumentException("Unsupported type: " + type);
            }
            rowBuilder.add(value);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        ArrayList<Uri> notifyUris = new ArrayList<Uri>();
        // Values of any type other than Boolean, Integer or String are skipped and get no
        // notification.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A null value removes the key.
            if (value == null) {
                editor.remove(entry.getKey());
                notifyUris.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
                notifyUris.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
                notifyUris.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
                notifyUris.add(Preferences.getContentUri(mAuthority, key));
            }
        }
        // apply updates the in-memory preferences before it returns, so observers notified below
        // read the new values.
        editor.apply();
        for (Uri item : notifyUris) {
            getContext().getContentResolver().notifyChange(item, null);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
