/*
 * Checks that an event tracked through the DataSenderManager singleton is logged under the Idd tag
 * only while sending is switched on: with it off the tag's log stays empty, and with it on exactly
 * one entry names the editor launch.
 */
package com.sonyericsson.album.idd.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sonyericsson.album.idd.IddCinemaLaunchEditorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSenderManagerTest {

    /** The log tag of the Idd stand-in in stubs/java. */
    private static final String IDD_TAG = "Idd";

    @Test
    public void eventReachesIddOnlyWhileUsageDataIsAllowed() {
        DataSenderManager manager = DataSenderManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());

        manager.setIddEnabled(false);
        IddCinemaLaunchEditorEvent.create().trackEvent();
        // Events go to a sender thread, so its queue is run before the log is read; otherwise the
        // event could still be pending and the empty check would pass for the wrong reason.
        idleSenderThread();
        assertTrue(ShadowLog.getLogsForTag(IDD_TAG).isEmpty());

        manager.setIddEnabled(true);
        IddCinemaLaunchEditorEvent.create().trackEvent();
        idleSenderThread();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(IDD_TAG);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains("CinemaArchiveEditorLaunched"));
    }

    /**
     * Finds that thread's looper by its name and runs what is queued on it; if no looper has that
     * name, nothing runs.
     */
    private static void idleSenderThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("DataSenderManagerThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
