package com.velnenor.cinemapro.util.capability;

import android.content.Context;

import com.velnenor.cinemapro.R;

/**
 * Provide UX recommended resolution for video size depending on camera sensor.
 */
public class ResolutionOptions {
    public static final String TAG = "ResolutionOptions";

    private final String[] mVideoSizeOptions;
    private final String mDefaultVideoSize;

    /**
     * Constructs ResolutionOptions object with empty data.
     */
    public ResolutionOptions() {
        // Empty options: getVideoSizeOptions() returns a zero-length array and
        // getDefaultVideoSize() returns "".
        mVideoSizeOptions = new String[0];
        mDefaultVideoSize = "";
    }

    /**
     * Constructs ResolutionOptions object with recommended
     * video size data for the given sensor.
     *
     * @param context Context of the application
     * @param sensor Main camera sensor name. It refers to the same thing
     *               in {@link ProductsSensorMap}.
     */
    public ResolutionOptions(Context context, String sensor) {
        int videoArrayResId, videoDefaultResId;

        // String switch, so a null sensor throws NullPointerException. Names must match
        // ProductsSensorMap exactly. A sensor added there but not listed here falls through to the
        // default resources.
        switch (sensor) {
            // Each group selects one matching pair of array and default-size resources. Keep both
            // ids from the same group.
            case "SEM12BS1":
            case "SEM12BS2":
            case "SEM12BW0": // Griffin
            case "SUN13BS1":
                videoArrayResId = R.array.ux_recommended_video_size_array_milvus;
                videoDefaultResId = R.string.ux_recommended_default_video_size_milvus;
                break;

            case "SEM12BS4":
            case "SEM12BW1": // Bahamut
            case "SEM12BC3":
                videoArrayResId = R.array.ux_recommended_video_size_array_vulture;
                videoDefaultResId = R.string.ux_recommended_default_video_size_vulture;
                break;

            case "SEM12BC9":
            case "SEM12BC4":
            case "SEM12BC5":
            case "SEM12BC8":
            case "LGI12BC0":
            case "SEM12BS7":
            case "LGI12BS0":
            case "SEM12BC0":
            case "SEM12BC1":
            case "SEM12BC2":
            case "SEM12BC6":
            case "SEM12BC7":
            case "SEM12BS5":
            case "SEM12BS6":
            case "SEM20BS0":
            case "SEM20BS1":
            case "SIP12BG0":
            case "SEM12BS8":
            case "SEM12BS9":
            case "SEM52BC0":
                videoArrayResId = R.array.ux_recommended_video_size_array_eiger;
                videoDefaultResId = R.string.ux_recommended_default_video_size_eiger;
                break;

            default:
                videoArrayResId = R.array.ux_recommended_video_size_array_default;
                videoDefaultResId = R.string.ux_recommended_default_video_size_default;
                break;
        }

        // Reads both resources from the given context, so the arrays follow that context's
        // configuration.
        mVideoSizeOptions = context.getResources().getStringArray(videoArrayResId);
        mDefaultVideoSize = context.getResources().getString(videoDefaultResId);
    }

    /*
     * Return a copy of the array.
     *
     * @return String array of the video size.
     */
    public String[] getVideoSizeOptions() {
        // Returns a clone so that callers cannot change the stored options. A shallow copy is
        // enough because String is immutable.
        return mVideoSizeOptions.clone();
    }

    /*
     * Return the recommended default video size.
     *
     * @return String of video size.
     */
    public String getDefaultVideoSize() {
        // Returned directly because String is immutable.
        return mDefaultVideoSize;
    }
}
