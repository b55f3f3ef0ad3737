package com.velnenor.album.cinema.ui.common;

/**
 * An item of a sorted list: its order among items of the same type, and the identity and content
 * checks that list diffing uses.
 */
public interface ComparableItem {

    /**
     * Orders this item against an item of the same type.
     */
    int compareTo(ComparableItem other);

    boolean isSameContentOf(ComparableItem other);

    boolean isSameItemOf(ComparableItem other);

    boolean isSameTypeOf(ComparableItem other);
}
