package com.velnenor.cinemapro.common.util

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velnenor.cinemapro.common.util.storage.StorageAccessPermissionActivity
import com.velnenor.cinemapro.common.util.storage.StorageType
import com.velnenor.cinemapro.common.util.storage.StorageUtil

/**
 * An activity, which can be used as a parent activity of Cinema Pro Activities.
 * This activity checks the storage permission on your device.
 * If inheriting this activity, you can easily check the storage permission.
 */
open class AccessPermissionCheckActivity : AppCompatActivity() {
    /**
     * Set once the permission screen is launched and saved with the instance state, so a recreated
     * activity does not launch a second one.
     */
    protected var isAccessPermissionRequesting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            isAccessPermissionRequesting =
                savedInstanceState.getBoolean(KEY_ACCESS_PERMISSION_REQUESTING, false)
            // The typed getSerializable overload needs API level 33; a missing entry keeps the
            // current value.
            savedInstanceState.getSerializable(KEY_STORAGE_TYPE, StorageType::class.java)
                ?.let { currentStorageType = it }
        }
    }

    override fun onStart() {
        super.onStart()

        if (!StorageUtil.isStorageAccessGranted(
                this, StorageType.INTERNAL
            )
        ) {
            CinemaProPreferences.setLastStorageType(this, StorageType.INTERNAL)
            startCinemaProActivity()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(KEY_ACCESS_PERMISSION_REQUESTING, isAccessPermissionRequesting)
        outState.putSerializable(KEY_STORAGE_TYPE, currentStorageType)
    }

    /**
     * Check whether you need to request storage access.
     */
    fun needRequestStorageAccessPermission(): Boolean {
        // False while a request is pending, when the storage is not mounted, or when access is
        // already granted.
        return (!isAccessPermissionRequesting
                && StorageUtil.isStorageMounted(this, currentStorageType)
                && !StorageUtil.isStorageAccessGranted(this, currentStorageType))
    }

    /**
     * Start the StorageAccessPermissionActivity.
     */
    fun startStorageAccessPermissionActivity() {
        val intent = StorageAccessPermissionActivity.newIntent(
            packageName, currentStorageType
        )
        // Request code of the storage access permission screen
        startActivityForResult(intent, StorageAccessPermissionActivity.REQUEST_STORAGE_ACCESS_PERMISSION)
        isAccessPermissionRequesting = true
    }

    /**
     * Start the CinemaProActivity.
     */
    fun startCinemaProActivity() {
        val packageManager = packageManager
        // Without a launch intent nothing is started and this activity stays open.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return

        // If this task was not started from the launcher activity, clear it before launching.
        val activityManager = getSystemService(ActivityManager::class.java)
        val appTasks = activityManager.appTasks
        val taskId = taskId
        for (task in appTasks) {
            val taskInfo = task.taskInfo
            // Only the entry for this activity's own task is checked.
            if (taskInfo.taskId != taskId) continue

            if (taskInfo.baseActivity != launchIntent.component) {
                // The launch intent carries FLAG_ACTIVITY_NEW_TASK, which CLEAR_TASK needs in
                // order to empty the old task first.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            break
        }

        startActivity(launchIntent)
        // Finishing removes this activity even when the task is not cleared.
        finish()
    }

    companion object {
        const val KEY_ACCESS_PERMISSION_REQUESTING = "ACCESS_PERMISSION_REQUESTING"
        const val KEY_STORAGE_TYPE = "STORAGE_TYPE"

        /**
         * Save the current storageType.
         */
        @JvmField
        protected var currentStorageType: StorageType = StorageType.INTERNAL
    }
}
