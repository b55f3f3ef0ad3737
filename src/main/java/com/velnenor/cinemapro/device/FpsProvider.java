package com.velnenor.cinemapro.device;

import com.velnenor.cinemapro.util.FpsUtil;

import java.util.List;

/**
 * Chooses preview frame rate ranges from the ranges a camera supports.
 */
public class FpsProvider {

    private FpsProvider() {
    }

    /**
     * Chooses the range for a preview that only needs to look smooth, not to record, so the
     * camera can save power: the highest upper bound not above
     * {@link FpsUtil#FPS_LIMIT_FOR_POWER_SAVING}, with the lowest lower bound for it. If every
     * range is above the limit, the one with the lowest upper bound is taken.
     *
     * @param supportedFpsRanges supported ranges, each {min, max}
     * @return the chosen {min, max}, or an empty array when there is no range
     */
    public static int[] getFpsRangeForStillPreview(List<int[]> supportedFpsRanges) {
        int[] chosen = null;
        for (int[] range : supportedFpsRanges) {
            if (range == null || range.length < 2) {
                continue;
            }
            if (chosen == null || isBetterForStillPreview(range, chosen)) {
                chosen = range;
            }
        }
        if (chosen == null) {
            return new int[0];
        }
        return new int[] {chosen[0], chosen[1]};
    }

    private static boolean isBetterForStillPreview(int[] candidate, int[] chosen) {
        int limit = FpsUtil.FPS_LIMIT_FOR_POWER_SAVING;
        boolean candidateInLimit = candidate[1] <= limit;
        boolean chosenInLimit = chosen[1] <= limit;
        if (candidateInLimit != chosenInLimit) {
            return candidateInLimit;
        }
        if (candidate[1] != chosen[1]) {
            // Within the limit the higher upper bound is smoother; above it the lower one saves
            // more.
            return candidateInLimit ? candidate[1] > chosen[1] : candidate[1] < chosen[1];
        }
        return candidate[0] < chosen[0];
    }
}
