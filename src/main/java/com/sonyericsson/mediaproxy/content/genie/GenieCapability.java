/*
 * Describes the Genie backend: a root filter of the nine values 0 through 8, and synced-lyrics
 * support.
 */
package com.sonyericsson.mediaproxy.content.genie;

import com.sonyericsson.mediaproxy.content.Capability;

import java.util.Arrays;

/**
 * Genie capability.
 */
public class GenieCapability implements Capability {

    private static final int[] ROOT_FILTER = new int[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8
    };

    @Override
    public int[] getRootFilter() {
        // Returns a copy so callers cannot alter the shared array.
        return Arrays.copyOf(ROOT_FILTER, ROOT_FILTER.length);
    }

    @Override
    public boolean isSyncLyricsSupported() {
        return true;
    }

}
