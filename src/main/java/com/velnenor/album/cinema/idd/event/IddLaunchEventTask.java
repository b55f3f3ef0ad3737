/*
 * Runnable that counts stored content for one storage type and sends a launch analytics event.
 * run() returns early when storage permission is missing. Otherwise it counts the rows of the
 * cinema list query and of the project list query, closing each cursor through try-with-resources.
 * It then sends an IddLaunchEvent carrying the launch source and both counts.
 */
package com.velnenor.album.cinema.idd.event;

import android.content.Context;

import com.velnenor.album.cinema.ui.cinemalist.CinemaListDataRepository;
import com.velnenor.album.cinema.ui.projectlist.ProjectListDataRepository;
import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * IDD application launching event callee.
 */
public class IddLaunchEventTask implements Runnable {
    private final Context mContext;
    private final StorageType mStorageType;
    private final IddScreenName mLaunchedFrom;

    /**
     * Creates an instance of this class.
     *
     * @param context The context
     * @param storage Storage type
     * @param launchedFrom Launched from
     */
    public IddLaunchEventTask(
            Context context,
            StorageType storage,
            IddScreenName launchedFrom) {
        // Holds the application context instead of the caller's context, so a pending task does
        // not keep an activity alive.
        mContext = context.getApplicationContext();
        mStorageType = storage;
        mLaunchedFrom = launchedFrom;
    }

    @Override
    public void run() {
        // Without storage permission neither query runs and no event is sent.
        if (!PermissionUtils.hasStoragePermission(mContext)) {
            return;
        }
        IddLaunchEvent launchEvent =
                IddLaunchEvent.create()
                        .from(mLaunchedFrom);
        // The row count becomes the number of final films; the cursor is closed when the block
        // exits, even if getCount() throws.
        try (
                OptCursor cursor = CinemaListDataRepository.query(
                        mContext, new StorageType[] { mStorageType }, null)
        ) {
            launchEvent.numberOfFinalFilms(cursor.getCount());
        }
        try (
                OptCursor cursor = ProjectListDataRepository.query(
                        mContext, mStorageType, true, null)
        ) {
            // The project query's row count becomes the number of projects, set after the film
            // count and before sending.
            launchEvent.numberOfProjects(cursor.getCount());
        }
        launchEvent.send();
    }
}
