package com.velnenor.cinemapro.common.util.idd.value;

/**
 * Common values for the _type event/IddRotationInfo. (for example RIGHT)
 *
 */
public enum IddRotateDirection {
    RIGHT("Right"),
    /**
     * Probe strings are not uniform: RIGHT and LEFT are capitalized and UPSIDE_DOWN is "180".
     * toString returns them exactly as written.
     */
    UPSIDE_DOWN("180"),
    LEFT("Left"),
    UNKNOWN("unknown"),
    ;
    // 'unknown' can be used only as failure like invalid value.


    private final String mRotationType;

    IddRotateDirection(String string) {
        mRotationType = string;
    }


    @Override
    public String toString() {
        return mRotationType;
    }
}
