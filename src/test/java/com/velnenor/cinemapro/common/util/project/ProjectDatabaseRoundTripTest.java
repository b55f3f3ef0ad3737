/*
 * Drives one clip row through a project's content database. It inserts the clip's record settings,
 * reads them back as a ContentRecordSettingsItem, sets the flag and then deletes the row, checking
 * what ContentMetadata reports at each step. Every call uses the same project name, clip name and
 * INTERNAL storage, so all steps address the one row keyed by the clip's _data value.
 */
package com.velnenor.cinemapro.common.util.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.project.ProjectDataStore.ContentMetadata;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectDatabaseRoundTripTest {

    private static final String PROJECT = "20200518101542";
    private static final String CLIP = "C0001.mp4";
    private static final StorageType INTERNAL = StorageType.INTERNAL;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void clipRowIsWrittenReadFlaggedAndDeleted() {
        ContentValues values = new ContentValues();
        values.put(ContentMetadata.DATA, CLIP);
        values.put(ContentMetadata.RESOLUTION, "4K");
        values.put(ContentMetadata.LOOK, "VENICE CS");
        values.put(ContentMetadata.ISO, 800);
        values.put(ContentMetadata.AB, 1.5f);
        // The test expects insert to return 1 for this first row. For INTERNAL storage, the
        // database file then exists under the app's files directory at
        // primary/<project>/.content_info.db.
        assertEquals(1, ProjectDatabaseManager.getInstance().insert(mContext, PROJECT, values, INTERNAL));
        assertTrue(new File(mContext.getFilesDir(), "primary/" + PROJECT + "/.content_info.db").exists());

        ContentRecordSettingsItem item =
                ContentMetadata.getContentRecordSettings(mContext, PROJECT, CLIP, INTERNAL);
        assertEquals("4K", item.getResolution());
        assertEquals("VENICE CS", item.getLook());
        assertEquals(800, item.getIso());
        assertEquals(1.5f, item.getAb(), 0f);
        // Focus was never put into the values, so it reads back as null.
        assertNull(item.getFocus());
        // A newly written row starts out unflagged.
        assertFalse(ContentMetadata.isFlagged(mContext, INTERNAL, PROJECT, CLIP));

        // The row exists, so the flag goes in through the update by _data and the settings stay.
        assertEquals(Integer.valueOf(1), ContentMetadata.setFlagged(mContext, PROJECT, CLIP, true, INTERNAL));
        assertTrue(ContentMetadata.isFlagged(mContext, INTERNAL, PROJECT, CLIP));
        assertEquals("4K", ContentMetadata.getContentRecordSettings(mContext, PROJECT, CLIP, INTERNAL).getResolution());

        // The delete is expected to remove exactly one row. Afterwards the settings read as null
        // and the flag as false, the same answers given for a clip with no row.
        assertEquals(1, ContentMetadata.delete(mContext, PROJECT, CLIP, INTERNAL));
        assertNull(ContentMetadata.getContentRecordSettings(mContext, PROJECT, CLIP, INTERNAL));
        assertFalse(ContentMetadata.isFlagged(mContext, INTERNAL, PROJECT, CLIP));
    }
}
