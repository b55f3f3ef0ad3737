package com.velnenor.cinemapro.setting.parameters;

/**
 * Frame line info type.
 */
public enum FrameLine {
    /**
     * Values are height over width: 1/2.39 ≈ 0.41841, 9/16 = 0.5625, 768/1024 = 0.75. OFF stores
     * -1, which is not a real ratio.
     */
    _2_39_1(0.41841003f),
    _2_00_1(0.5f),
    _16_9(0.5625f),
    _4_3(768.0f / 1024.0f),
    OFF(-1.0f);

    private final float mAspectRatio;

    FrameLine(float aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    /**
     * Returns the aspect ratio.
     *
     * @return The aspect ratio.
     */
    public float getAspectRatio() {
        return mAspectRatio;
    }

}
