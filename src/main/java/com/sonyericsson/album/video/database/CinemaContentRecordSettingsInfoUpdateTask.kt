/*
 * Copies a source clip's stored record settings onto a destination file, meant to run off the
 * caller's thread as a Runnable. The destination name comes from the content resolver's display
 * name for content URIs, or otherwise from the URI's last path segment. The source's volume,
 * relative path and display name give its storage type, project name and lookup key. The settings
 * are written under the destination name in the same project and storage. If any of these values
 * is missing, the task returns quietly and writes nothing.
 */
package com.sonyericsson.album.video.database

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import com.sonyericsson.album.video.metadata.common.VideoMetadata
import com.velnenor.cinemapro.common.util.media.MediaUtils
import com.velnenor.cinemapro.common.util.project.ProjectDataStore
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils
import com.velnenor.cinemapro.common.util.storage.StorageUtil

class CinemaContentRecordSettingsInfoUpdateTask(
    context: Context,
    private val metadata: VideoMetadata,
    private val dstFileUri: Uri
) : Runnable {
    /**
     * Only the application context is kept, so a task that outlives the caller does not hold onto
     * its context.
     */
    private val context = context.applicationContext

    override fun run() {
        val contentUri = metadata.contentUri ?: return

        // Non-content URIs skip the query and fall back to the last path segment; for example, a
        // file URI ending in "/clip.mp4" yields "clip.mp4".
        val dstFileName = (if (dstFileUri.scheme == ContentResolver.SCHEME_CONTENT) {
            MediaUtils.getCinemaMediaItems(context, dstFileUri).displayName
        } else {
            null
        }) ?: dstFileUri.lastPathSegment ?: return
        val mediaItems = MediaUtils.getCinemaMediaItems(context, contentUri)

        val srcStorageName = mediaItems.volumeName ?: return
        val srcRelativePath = mediaItems.relativePath ?: return
        val srcDisplayName = mediaItems.displayName ?: return

        val storageType = StorageUtil.getStorageTypeFromVolumeName(srcStorageName)
        val projectName = ProjectPathUtils.getProjectNameFromPath(srcRelativePath)

        // Copy the source clip's record settings over to the destination file.
        ProjectDataStore.ContentMetadata.getContentRecordSettings(context, projectName, srcDisplayName, storageType!!)?.let {
            // Nothing is written when the source has no stored settings, because let runs only on
            // a non-null result.
            ProjectDataStore.ContentMetadata.setContentRecordSettings(context, projectName, dstFileName, it, storageType)
        }
    }
}
