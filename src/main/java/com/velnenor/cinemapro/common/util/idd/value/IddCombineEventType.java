package com.velnenor.cinemapro.common.util.idd.value;

/**
 * Common values for the _type event/Composited Events. (for example START, FINISH)
 *
 */
public enum IddCombineEventType {
    START("start"),
    CANCEL("cancel"),
    FINISH("finish"),
    ERROR("error"),
    UNKNOWN("unknown");

    private final String mString;

    IddCombineEventType(String string) {
        mString = string;
    }

    /**
     * Returns the lowercase probe string, e.g. "finish", not the constant name that Enum.valueOf
     * expects.
     */
    @Override
    public String toString() {
        return mString;
    }
}
