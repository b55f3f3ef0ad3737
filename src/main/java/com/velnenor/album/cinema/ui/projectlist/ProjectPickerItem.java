/*
 * Project entry for the picker grid, with a flag marking the entry that starts a new project
 * instead of naming an existing one.
 */
package com.velnenor.album.cinema.ui.projectlist;

class ProjectPickerItem extends ProjectBaseItem {

    public final boolean isNewProjectPickerItem;

    public ProjectPickerItem(long latestDataId, String projectDirectoryName, String projectDisplayName,
                             String projectVolumeName, String latestDataType, long latestDataTimestamp,
                             int latestDataOrientation, int numberOfClips, boolean isNewProjectPickerItem) {
        // The base constructor takes these values in a different order from this constructor's
        // parameters, so keep the mapping when editing either.
        super(latestDataId, latestDataType, latestDataTimestamp, projectVolumeName,
                projectDirectoryName, projectDisplayName, latestDataOrientation, numberOfClips);
        this.isNewProjectPickerItem = isNewProjectPickerItem;
    }
}
