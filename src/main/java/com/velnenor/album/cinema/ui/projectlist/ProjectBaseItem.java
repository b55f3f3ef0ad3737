/*
 * Holds one project directory's location, its clip and screen grab counts, and the id, type and
 * timestamp of its latest data. All of these are final, set once by the constructor; only
 * isChecked changes afterwards.
 */
package com.velnenor.album.cinema.ui.projectlist;

class ProjectBaseItem {

    public final long latestDataId;

    public final String latestDataType;

    public final long latestDataTimestamp;

    public final String projectDirectoryName;

    public final String projectRelativePath;

    public final String projectVolumeName;

    public final int numberOfClips;

    public final int numberOfScreenGrabs;

    /**
     * Set by ProjectItemAdapter once checkProjectItem accepts the item, so later put calls skip
     * the check for this same instance.
     */
    public boolean isChecked;

    public ProjectBaseItem(long inLatestDataId,
                           String inLatestDataType,
                           long inLatestDataTimestamp,
                           String inProjectVolumeName,
                           String inProjectRelativePath,
                           String inProjectDirectoryName,
                           int inNumberOfClips,
                           int inNumberOfScreenGrabs) {
        latestDataId = inLatestDataId;
        latestDataType = inLatestDataType;
        latestDataTimestamp = inLatestDataTimestamp;
        projectVolumeName = inProjectVolumeName;
        projectRelativePath = inProjectRelativePath;
        projectDirectoryName = inProjectDirectoryName;
        numberOfClips = inNumberOfClips;
        numberOfScreenGrabs = inNumberOfScreenGrabs;
    }
}
