/*
 * Builds the relative paths of a project's folders on shared storage and the absolute path of its
 * private database directory, and recovers a project name from a relative path.
 */
package com.velnenor.cinemapro.common.util.project

import android.content.Context
import com.velnenor.cinemapro.common.util.Constants
import com.velnenor.cinemapro.common.util.storage.StorageType
import com.velnenor.cinemapro.common.util.storage.StorageUtil

/**
 * Utils for getting project's relative/real path
 */
object ProjectPathUtils {
    /**
     * Get project's relative path
     *
     * @param projectName :the name of project
     * @return project directory path
     */
    @JvmOverloads
    @JvmStatic
    fun getProjectRelativePath(projectName: String = ""): String {
        // An empty name gives CINEMA_DCIM_PATH plus "/", and name A gives CINEMA_DCIM_PATH +
        // "/PROJECTS/A/". The result always ends in a slash, so callers can append file names.
        return StringBuilder().apply {
            append(Constants.CINEMA_DCIM_PATH).append("/")
            if (projectName.isNotEmpty()) {
                append("PROJECTS/")
                append(projectName).append("/")
            }
        }.toString()
    }

    @JvmStatic
    fun getScreenGrabsRelativePath(projectName: String): String {
        return getProjectRelativePath(projectName) + "SCREEN_GRABS/"
    }

    @JvmStatic
    fun getProjectInfoRelativePath(projectName: String): String {
        return Constants.CINEMA_PROJECT_DCIM_PATH + projectName + "/.project_info"
    }

    @JvmStatic
    fun getPrivateDatabaseDirectoryPath(
        context: Context,
        storageType: StorageType,
        projectName: String
    ): String {
        // Has no trailing slash: filesDir/<storage root id>/<projectName>.
        return "${context.filesDir.absolutePath}/" +
                "${StorageUtil.getStorageRootId(
                    context,
                    storageType
                )}/" +
                projectName
    }

    @JvmStatic
    fun getProjectNameFromPath(relativePath: String): String {
        return if (relativePath.contains("PROJECTS")) {
            // "X/PROJECTS/A/clip.mp4" yields "A". "X/PROJECTS/A" yields "" because no slash
            // follows the name, and so does "PROJECTS" without a following slash.
            val projectAndName = relativePath.split("PROJECTS/").getOrElse(1) { "" }
            val index = projectAndName.indexOf("/")
            if (index < 0) "" else projectAndName.substring(0, index)
        } else {
            ""
        }
    }
}
