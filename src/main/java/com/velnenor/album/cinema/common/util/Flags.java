package com.velnenor.album.cinema.common.util;

/**
 * Utility class to calculation flags.
 *
 */
public class Flags {

    /**
     * Set flag to the given value.
     * @param values the value of flags
     * @param flag the flag to add
     * @return the flags after calculation
     */
    public static int add(int values, int flag) {
        return calc(values, flag, flag);
    }

    /**
     * Clear flag of the given value.
     * @param values the value of flags
     * @param flag the flag to clear
     * @return the flags after calculation
     */
    public static int clear(int values, int flag) {
        return calc(values, 0, flag);
    }

    private static int calc(int values, int flag, int target) {
        // Bits set in target are replaced by the matching bits of flag, and all other bits are
        // kept. Example: add(0b1010, 0b0101) = 0b1111, and clear(0b1010, 0b0010) = 0b1000.
        return (values & ~target) | (flag & target);
    }

}
