/*
 * Checks that the last storage type preference reads as INTERNAL when nothing has been stored, and
 * reads back EXTERNAL_CARD once that value is set.
 */
package com.velnenor.cinemapro.common.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CinemaProPreferencesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void lastStorageTypeDefaultsToInternalAndKeepsTheCard() {
        // Nothing has been stored yet in this test, so this reads the getter's default.
        assertEquals(StorageType.INTERNAL, CinemaProPreferences.getLastStorageType(mContext));
        CinemaProPreferences.setLastStorageType(mContext, StorageType.EXTERNAL_CARD);
        assertEquals(StorageType.EXTERNAL_CARD, CinemaProPreferences.getLastStorageType(mContext));
    }
}
