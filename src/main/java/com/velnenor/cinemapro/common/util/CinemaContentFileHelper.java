package com.velnenor.cinemapro.common.util;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** Project-oriented asset helpers for CinemaPRO. */
public class CinemaContentFileHelper {

    /** Creates a WHERE clause for assets. */
    public static String createSelectionForContentScheme(List<Uri> uris) {
        StringBuilder sb = new StringBuilder();
        List<String> assetIdList = new ArrayList<String>();
        // Uris without a numeric last segment are left out. An empty list, or one where no id
        // parses, gives "_id IN ()".
        for (Uri uri : uris) {
            try {
                // The last path segment of the uri is the _id of the media store row.
                String id =  String.valueOf(ContentUris.parseId(uri));
                assetIdList.add(id);
            } catch (NumberFormatException e) {
                // Not support this missing id case.
            }
        }
        sb.append("_id IN (");
        sb.append(TextUtils.join(", ", assetIdList));
        sb.append(")");
        return sb.toString();
    }

}
