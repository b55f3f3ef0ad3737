// Stand-in for the vendor media provider's special types (com.velnenor.providers.media), part of
// the phone's system image and not of this app: the value of the "special_type" column that
// marks a MediaStore entry as made by an app of the maker.
package com.velnenor.providers.media;

public enum SpecialType {
    CINEMA_PRO(1);

    private final int mSpecialTypeId;

    SpecialType(int specialTypeId) {
        mSpecialTypeId = specialTypeId;
    }

    public int getSpecialTypeId() {
        return mSpecialTypeId;
    }
}
