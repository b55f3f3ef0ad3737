package com.velnenor.cinemapro.common.util.idd.value;

/**
 * Common values for the _type event/IddSortFilter. (for example DATE)
 *
 */
public enum IddSortKey {
    DATE("date"),
    // 'UNKNOWN' can be used only as failure like invalid value.
    UNKNOWN("unknown");

    private final String mString;

    IddSortKey(String string) {
        mString = string;
    }

    /**
     * Returns "date" or "unknown", the lowercase probe strings, not the constant names.
     */
    @Override
    public String toString() {
        return mString;
    }
}
