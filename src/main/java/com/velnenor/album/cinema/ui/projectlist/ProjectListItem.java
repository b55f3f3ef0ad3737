/*
 * Project list entry holding the shared project data plus the orientation of the project's latest
 * item.
 */
package com.velnenor.album.cinema.ui.projectlist;

class ProjectListItem extends ProjectBaseItem {

    public final int latestDataOrientation;

    public ProjectListItem(long latestDataId,
            String latestDataMimeType,
            String projectVolumeName,
            String projectRelativePath,
            String projectName,
            int orientation,
            long dateTaken,
            int clipsNumber,
            int screenGrabsNumber) {
        // Arguments go to ProjectBaseItem in its own order, which differs from the order of this
        // constructor.
        super(latestDataId,
                projectName,
                dateTaken,
                projectRelativePath,
                latestDataMimeType,
                projectVolumeName,
                clipsNumber,
                screenGrabsNumber);
        latestDataOrientation = orientation;
    }

}
