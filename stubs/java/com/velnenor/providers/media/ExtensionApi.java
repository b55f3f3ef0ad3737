// Stand-in for the vendor media provider extension API (com.velnenor.providers.media), which is
// part of the phone's system image and not of this app. It writes vendor columns such as
// "special_type" of a MediaStore entry; this stand-in passes the update to the content resolver,
// whose MediaStore (the system's, or the stand-in in stubs/robolectric) keeps the column.
package com.velnenor.providers.media;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class ExtensionApi {

    private final Context mContext;

    public ExtensionApi(Context context) {
        mContext = context;
    }

    /**
     * Updates the rows of a MediaStore uri with vendor columns.
     *
     * @return the number of rows updated
     */
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        return mContext.getContentResolver().update(uri, values, where, selectionArgs);
    }
}
