package com.sonyericsson.mediaproxy.content.genie;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

/**
 * A CursorWrapper class with Genie-MediaStore transformation function. Transform column name from
 * Genie(GenieContentProvider) to MediaStore Transform unknown string to a specific column
 */
public class GenieCursor extends CursorWrapper {

    /**
     * Substitute text for one column, used when that column's value is empty.
     */
    static class UnknownInfo {

        private final String mString;

        private int mColumnIndex;

        UnknownInfo(String str, int columnIndex) {
            mString = str;
            mColumnIndex = columnIndex;
        }

        String getString() {
            return mString;
        }

        int getColumnIndex() {
            return mColumnIndex;
        }

    }

    private static final int SMFMF_NONE = -1;

    private static final int SMFMF_V1 = 1;

    private static final int SMFMF_V2 = 2;

    /** Raw column holding the SMF/MF 12-tone v1 state. */
    private static final String SMFMF_12TONEV1_STATE = "smfmf_12tonev1_state";

    /** Raw column holding the SMF/MF 12-tone v2 state. */
    private static final String SMFMF_12TONEV2_STATE = "smfmf_12tonev2_state";

    private final int mType;

    private UnknownInfo mUnknown;

    /**
     * Constructor.
     *
     * @param type type of URI (one of GenieConvertUtil.URI_TYPE_*)
     * @param cursor Return value of Internal query method
     * @param unknownInfo UnknownInfo
     */
    public GenieCursor(int type, Cursor cursor, UnknownInfo unknownInfo) {
        super(cursor);
        // Chooses which GenieConvertUtil column-name mapping applies to this cursor.
        mType = type;
        mUnknown = unknownInfo;
    }

    /**
     * Callers pass MediaStore names, which are translated through mType first. For a track cursor,
     * "_data" is looked up as raw "filepath", and a name with no mapping gives -1.
     */
    @Override
    public int getColumnIndex(String name) {
        // MediaStore column Name to GenieProvider column Name.
        String realName = GenieConvertUtil.convToRawColumnName(mType, name);
        // If not matches, illegal column
        return (realName != null) ? super.getColumnIndex(realName) : -1;
    }

    @Override
    public int getColumnIndexOrThrow(String name) throws IllegalArgumentException {
        // MediaStore column Name to GenieProvider column Name.
        String realName = GenieConvertUtil.convToRawColumnName(mType, name);
        // If not matches, illegal column
        if (realName == null) {
            throw new IllegalArgumentException();
        }
        // A mapped name that is missing from the raw cursor also throws.
        return super.getColumnIndexOrThrow(realName);
    }

    @Override
    public String getString(int columnIndex) {
        String result = super.getString(columnIndex);
        // Only the UnknownInfo column gets the substitute. Empty strings in any column reach
        // callers as null.
        if (TextUtils.isEmpty(result) && (mUnknown != null)
                && (columnIndex == mUnknown.getColumnIndex())) {
            result = mUnknown.getString();
        }
        return TextUtils.isEmpty(result) ? null : result;
    }

    @Override
    public int getInt(int columnIndex) {
        // The SMF/MF version is computed from the two 12-tone state columns rather than read as
        // stored.
        if (columnIndex == super.getColumnIndex(GenieConvertUtil.SMFMF_VERSIONS)) {
            return getSmfmfVersion();
        } else {
            return super.getInt(columnIndex);
        }
    }

    /**
     * Returns SMFMF_NONE (-1) unless the v1 state is 1. In that case it returns SMFMF_V2 (2) when
     * the v2 state is 1, and SMFMF_V1 (1) otherwise; for example, v1=1 and v2=0 give 1.
     */
    private int getSmfmfVersion() {
        int result = SMFMF_NONE;
        int v1 = super.getInt(super.getColumnIndex(SMFMF_12TONEV1_STATE));
        if (v1 != 1) {
            result = SMFMF_NONE;
        } else {
            int v2 = super.getInt(super.getColumnIndex(SMFMF_12TONEV2_STATE));
            result = v2 == 1 ? SMFMF_V2 : SMFMF_V1;
        }
        return result;
    }
}
