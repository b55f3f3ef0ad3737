/*
 * Runs project migration as queued background work. migrateProject packs the project name and
 * storage type into an intent limited to this app's package and enqueues it under JOB_ID.
 * onHandleWork unpacks those extras and checks that the project's relative path exists on that
 * storage. It then asks ProjectDatabaseManager to run "migration" and tells observers of
 * MediaUtils.URI_FILES that the data changed. A missing extra or a missing project folder ends the
 * work without any migration or notification.
 */
package com.velnenor.album.cinema.service

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.velnenor.cinemapro.common.util.FileUtils
import com.velnenor.cinemapro.common.util.media.MediaUtils
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils
import com.velnenor.cinemapro.common.util.storage.StorageType

class ProjectMigrationService : JobIntentService() {
    companion object {
        /**
         * Every enqueueWork call for this service must use this same id.
         */
        const val JOB_ID = 1000

        @JvmStatic
        fun migrateProject(
            context: Context,
            projectName: String,
            storageType: StorageType
        ) {
            val intent = Intent("com.velnenor.album.cinema.intent.action.MIGRATE_CINEMA_PROJECT").apply {
                setPackage(context.packageName)
                putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", projectName)
                // StorageType is stored as a Serializable, so onHandleWork must read it back with
                // getSerializableExtra under the same key.
                putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", storageType)
            }
            JobIntentService.enqueueWork(
                context,
                ProjectMigrationService::class.java,
                JOB_ID,
                intent
            )
        }
    }

    override fun onHandleWork(intent: Intent) {
        val projectName =
            intent.getStringExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME") ?: return
        val storageType =
            intent.getSerializableExtra(
                "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                StorageType::class.java
            ) ?: return
        val relativePath = ProjectPathUtils.getProjectRelativePath(projectName)
        // Migration runs only when the project folder exists on the given storage.
        if (FileUtils.exists(applicationContext, storageType, relativePath)) {
            ProjectDatabaseManager.getInstance()
                .call(this, "migration", projectName, storageType)
            // Passing a null observer notifies every registered observer of the files URI, so they
            // can query again.
            contentResolver.notifyChange(MediaUtils.URI_FILES, null)
        }
    }
}
