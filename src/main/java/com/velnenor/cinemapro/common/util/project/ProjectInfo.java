package com.velnenor.cinemapro.common.util.project;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * Needed because the deprecated LookText and LookSetting fields are still declared.
 */
@SuppressWarnings("deprecation")
public class ProjectInfo implements Parcelable, MemoryCacheManager.Cacheable {

    /** The version of ProjectInfo */
    public static final transient int VERSION = 2;
    /** First clip ID of a project */
    private static final transient int FIRST_CLIP_ID = 0;

    @Expose
    @SerializedName("Version")
    /** The version of current ProjectInfo instance */
    public int mVersion;
    /**
     * Name, path and storage type are never written to the file and are set again after loading.
     */
    @Expose(serialize = false)
    @SerializedName("ProjectName")
    /** The name of the project */
    private String mProjectName;
    @Expose(serialize = false)
    @SerializedName("ProjectRelativePath")
    /** The path of the project */
    private String mProjectRelativePath;
    @Expose
    @SerializedName("LastClipId")
    /** The last file ID in the project */
    private int mLastClipId;
    @Expose
    @SerializedName("ScreenGrab")
    /** True if the project has screen grab file. */
    private boolean mScreenGrab;
    @Expose
    @SerializedName("HasSettingsValue")
    private boolean mHasSettingsValue;
    // LookText is deprecated.
    @Deprecated
    @SerializedName("LookText")
    public String mLookText;
    // LookSetting is deprecated.
    @Deprecated
    @SerializedName("LookSetting")
    public String mLookSetting;
    @Expose
    @SerializedName("VideoSizeSetting")
    public String videoSizeSetting;
    @Expose
    @SerializedName("VideoSizeWidth")
    public int videoSizeWidth;
    @Expose
    @SerializedName("VideoSizeHeight")
    public int videoSizeHeight;
    @Expose
    @SerializedName("VideoSizeText")
    public String videoSizeText;
    @Expose
    @SerializedName("FpsSetting")
    public String fpsSetting;
    @Expose
    @SerializedName("FpsText")
    public String fpsText;
    @Expose
    @SerializedName("VideoHdrSetting")
    public String videoHdrSetting;
    @Expose
    @SerializedName("VideoHdrText")
    private String mVideoHdrText;
    @Expose
    @SerializedName("VideoCodecSetting")
    public String videoCodecSetting;
    @Expose
    @SerializedName("VideoCodecText")
    private String mVideoCodecText;

    @Expose(serialize = false)
    @SerializedName("StorageType")
    private StorageType mStorageType;

    /**
     * Fps value.
     * This value is not exposed, so it is not written to the project information file.
     * It is restored from the fps text when a project is loaded.
     */
    public double fpsValue;


    public ProjectInfo() {
    }

    /**
     * Create a ProjectInfo instance.
     *
     * @param projectName
     * The name of this project
     * @param storageType
     * The type of storage
     */
    public ProjectInfo(String projectName, StorageType storageType) {
        // New projects get the current VERSION. Loaded instances keep the version found in the
        // file, or 0 if it is absent.
        mVersion = VERSION;
        mProjectName = projectName;
        mProjectRelativePath = ProjectPathUtils.getProjectRelativePath(projectName);
        mStorageType = storageType;
        // Starts at 0, so the first clip gets ID 1, printed as 001.
        mLastClipId = FIRST_CLIP_ID;
    }

    /**
     * Create a ProjectInfo from a Parcel instance.
     *
     * @param in
     * Parcel instance
     */
    private ProjectInfo(Parcel in) {
        // Read order must match writeToParcel exactly. mStorageType, fpsValue and the deprecated
        // Look fields are not parcelled, so they come back null or 0.
        mVersion = in.readInt();
        mProjectName = in.readString();
        mProjectRelativePath = in.readString();
        mLastClipId = in.readInt();
        mScreenGrab = in.readInt() == 1;
        mHasSettingsValue = in.readInt() == 1;
        // The settings block is present only when the flag was written as 1. Otherwise the text
        // fields are set to null and the sizes stay 0.
        if (mHasSettingsValue) {
            videoSizeSetting = in.readString();
            videoSizeWidth = in.readInt();
            videoSizeHeight = in.readInt();
            videoSizeText = in.readString();
            fpsSetting = in.readString();
            fpsText = in.readString();
            videoHdrSetting = in.readString();
            mVideoHdrText = in.readString();
            videoCodecSetting = in.readString();
            mVideoCodecText = in.readString();
        } else {
            videoSizeSetting = null;
            videoSizeText = null;
            fpsSetting = null;
            fpsText = null;
            videoHdrSetting = null;
            mVideoHdrText = null;
            videoCodecSetting = null;
            mVideoCodecText = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVersion);
        dest.writeString(mProjectName);
        dest.writeString(mProjectRelativePath);
        dest.writeInt(mLastClipId);
        dest.writeInt(mScreenGrab ? 1 : 0);
        dest.writeInt(mHasSettingsValue ? 1 : 0);
        // Must match the read order of the Parcel constructor.
        if (mHasSettingsValue) {
            dest.writeString(videoSizeSetting);
            dest.writeInt(videoSizeWidth);
            dest.writeInt(videoSizeHeight);
            dest.writeString(videoSizeText);
            dest.writeString(fpsSetting);
            dest.writeString(fpsText);
            dest.writeString(videoHdrSetting);
            dest.writeString(mVideoHdrText);
            dest.writeString(videoCodecSetting);
            dest.writeString(mVideoCodecText);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copy information from another instance.
     *
     * @param projectInfo
     * another instance which you want to copy
     */
    public void copyFrom(ProjectInfo projectInfo) {
        // projectInfo must be non-null. fpsValue and the deprecated Look fields are not copied and
        // keep this instance's values.
        mVersion = projectInfo.mVersion;
        mProjectName = projectInfo.mProjectName;
        mProjectRelativePath = projectInfo.mProjectRelativePath;
        mLastClipId = projectInfo.mLastClipId;
        mHasSettingsValue = projectInfo.mHasSettingsValue;
        videoSizeSetting = projectInfo.videoSizeSetting;
        videoSizeWidth = projectInfo.videoSizeWidth;
        videoSizeHeight = projectInfo.videoSizeHeight;
        videoSizeText = projectInfo.videoSizeText;
        fpsSetting = projectInfo.fpsSetting;
        fpsText = projectInfo.fpsText;
        videoHdrSetting = projectInfo.videoHdrSetting;
        mVideoHdrText = projectInfo.mVideoHdrText;
        videoCodecSetting = projectInfo.videoCodecSetting;
        mVideoCodecText = projectInfo.mVideoCodecText;
        mScreenGrab = projectInfo.mScreenGrab;
        mStorageType = projectInfo.mStorageType;
    }

    /**
     * Return a serialized String.
     * If you need to use Gson library strictly, you should not use this method.
     * This method excludes unnecessary annotation rule,
     * so the Gson instance created here is not compatible with other when deserialize.
     *
     * @return serialized JSON string
     */
    public String getSerialized() {
        // Only @Expose fields with serialize enabled are written. This drops name, path and
        // storage type, and also fpsValue and the Look fields, which carry no @Expose.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(this);
    }

    /**
     * Return a serialized String for storing to the preference.
     * This method isn't exclude unnecessary annotation rule like {@link #getSerialized()}.
     * Gson settings for this method is compatible with {@link #deserialize(String)} method.
     *
     * @return serialized JSON string
     */
    public String getSerializedForPreference() {
        // Plain Gson writes every non-static, non-transient field, including the non-exposed ones,
        // so the result carries everything deserialize can restore.
        return new GsonBuilder()
                .create()
                .toJson(this);
    }

    /**
     * Create a ProjectInfo instance deserialized from a serialized JSON String.
     * This method does not interpret unnecessary annotations to be compatible
     * with {@link #getSerializedForPreference} method.
     *
     * @param serialized
     * a JSON String
     * @return Deserialized instance which contains everything.
     */
    public static ProjectInfo deserialize(String serialized) {
        try {
            // Only JsonSyntaxException is caught and turned into null; other Gson exceptions reach
            // the caller.
            return new Gson().fromJson(serialized, ProjectInfo.class);
        } catch (JsonSyntaxException e) {
            CamLog.e("Invalid type for json. value : " + serialized);
        }
        return null;
    }

    /**
     * Returns the project name.
     *
     * @return the project name
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * Set a project name to this instance.
     * The project name is not included for serialization,
     * so be careful when using setter method.
     *
     * @param projectName
     * project name
     */
    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    /**
     * Returns a relative project path from the root directory.
     *
     * @return relative project path
     */
    public String getProjectRelativePath() {
        return mProjectRelativePath;
    }

    /**
     * Set a project relative path to this instance.
     * The project relative path is not included for serialization,
     * so be careful when using setter method.
     *
     * @param projectRelativePath
     * relative project path
     */
    public void setProjectRelativePath(String projectRelativePath) {
        mProjectRelativePath = projectRelativePath;
    }

    /**
     * Returns the last clip ID of the project.
     * Clip ID is set for identifying video file in a project.
     * This value is common in a project,
     * so this should be less than the {@link CinemaProject#MAX_CLIP_NUMBER}.<br>
     * Additional files (e.g., Screengrab) may use larger number.
     *
     * @return the last clip ID
     */
    public int getLastClipId() {
        return mLastClipId;
    }

    /**
     * Set a last clip ID to this instance.
     *
     * @param lastClipId
     * the last clip ID
     */
    public void setLastClipId(int lastClipId) {
        // No range check here; CinemaProject.isClipReachedMax treats 999 and above as full.
        mLastClipId = lastClipId;
    }

    /**
     * Whether the project has a screen grab file or not.
     *
     * @return true if this project has a screen grab file, otherwise false
     */
    public boolean hasScreenGrab() {
        return mScreenGrab;
    }

    /**
     * Change the value of mScreenGrab field.
     *
     * @param screenGrab
     * true if this project has a screen grab file, otherwise false
     */
    public void setHasScreenGrab(boolean screenGrab) {
        mScreenGrab = screenGrab;
    }

    public StorageType getStorageType() {
        return mStorageType;
    }

    public void setStorageType(StorageType storageType) {
        mStorageType = storageType;
    }

    /**
     * Set project settings to this instance.
     *
     * @param videoSizeSetting
     * Setting value for video size.
     * @param videoSizeX
     * Video width.
     * @param videoSizeY
     * Video height.
     * @param videoSizeText
     * Text value for video size or <code>null</code>
     * @param fpsSetting
     * Setting value for fps.
     * @param fpsText
     * Text value for fps or <code>null</code>
     * @param videoHdrSetting
     * Setting value for video HDR.
     * @param videoHdrText
     * Text value for video HDR or <code>null</code>
     * @param videoCodecSetting
     * Setting value for video codec.
     * @param videoCodecText
     * Text value for video codec or <code>null</code>
     */
    public void setProjectSettings(String videoSizeSetting, int videoSizeX, int videoSizeY, String videoSizeText,
            String fpsSetting, String fpsText, String videoHdrSetting, String videoHdrText,
            String videoCodecSetting, String videoCodecText) {
        this.videoSizeSetting = videoSizeSetting;
        this.videoSizeWidth = videoSizeX;
        this.videoSizeHeight = videoSizeY;
        this.videoSizeText = videoSizeText;
        this.fpsSetting = fpsSetting;
        this.fpsText = fpsText;
        this.videoHdrSetting = videoHdrSetting;
        this.mVideoHdrText = videoHdrText;
        this.videoCodecSetting = videoCodecSetting;
        this.mVideoCodecText = videoCodecText;
        // Marks the settings block for writeToParcel and the Parcel constructor. Only copyFrom can
        // set it back to false.
        mHasSettingsValue = true;
    }

    @Override
    public int size() {
        // Return 1 because this class does not have heavy contents like byte array or bitmap.
        // This info is used to determine the size of LruCache's cache.
        return 1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "{ProjectName=" + mProjectName + ", Path=" + mProjectRelativePath
                + (mHasSettingsValue ? ", hasSettingVales" : "")
                + "}";
    }


    /**
     * Required by Parcelable; the field must be named CREATOR to be found when unparcelling.
     */
    public static final Parcelable.Creator<ProjectInfo> CREATOR
            = new Parcelable.Creator<ProjectInfo>() {

        @Override
        public ProjectInfo createFromParcel(Parcel in) {
            return new ProjectInfo(in);
        }

        @Override
        public ProjectInfo[] newArray(int size) {
            return new ProjectInfo[size];
        }
    };
}
