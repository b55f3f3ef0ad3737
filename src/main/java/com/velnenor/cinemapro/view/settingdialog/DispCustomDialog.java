/*
 * Shows a dialog of tap-to-cycle display options. Histogram and metered manual rows appear only
 * when the platform supports them for the camera behind the current lens. The grid line and frame
 * line rows are wired whenever the layout has them. Each tap reads the current value, moves it one
 * step through a fixed cycle and stores it. Histogram and metered manual are stored in user
 * settings, grid and frame lines in the CinemaSettings singleton. The tap then updates the row's
 * label and sends a research event. On resume, the visible rows are chained for vertical focus
 * below the title.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.Histogram;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.MeteredManual;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.setting.parameters.CinemaSettingResource;
import com.velnenor.cinemapro.setting.parameters.FrameLine;
import com.velnenor.cinemapro.setting.parameters.GridLine;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

public class DispCustomDialog extends BaseDialog {

    /**
     * Taken from the camera accessor in onActivityCreated; if it stays null, no row gets a click
     * listener.
     */
    private UserSettings mUserSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            // Hides the base layout's setting_view, as this dialog shows only its own item rows.
            View settingView = rootView.findViewById(R.id.setting_view);
            settingView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCameraAccessor != null) {
            mUserSettings = mCameraAccessor.getUserSettings();
        }
        View rootView = getView();
        // Returning here keeps every click listener below from ever seeing a null mUserSettings.
        if (rootView == null || mUserSettings == null) {
            return;
        }
        Lens lens = mUserSettings.get(UserSettingKey.LENS);
        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(lens.getCapturingMode());
        // Both capability checks use the camera id derived from the current lens, so switching
        // lenses can change which rows appear.
        if (PlatformCapability.isHistogramSupported(cameraId)) {
            final View histogramView = rootView.findViewById(R.id.histogram);
            final TextView histogramValue = (TextView) rootView.findViewById(R.id.histogram_value);
            // Layouts that lack the histogram row are tolerated; the row then simply gets no
            // listener.
            if (histogramView != null && histogramValue != null) {
                histogramView.setVisibility(View.VISIBLE);
                int histogramStringResId =
                        UserSettingResource.getShortStringResId(mUserSettings.get(UserSettingKey.HISTOGRAM));
                histogramValue.setText(histogramStringResId);
                histogramView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The current value is read at tap time, not cached, so changes made
                        // elsewhere since the dialog opened are respected.
                        Histogram current = mUserSettings.get(UserSettingKey.HISTOGRAM);
                        Histogram next = getNextHistogram(current);
                        int stringResId = UserSettingResource.getShortStringResId(next);
                        histogramValue.setText(stringResId);
                        mUserSettings.set(next);
                        ResearchUtil.getInstance().setSettingsValue(
                                current,
                                next,
                                Event.ChangeSettingAction.SET,
                                Event.ChangeLocation.MENU);
                    }
                });
            }
        }
        if (PlatformCapability.isMeteredManualSupported(cameraId)) {
            // getView() returns the same root view that was null-checked above.
            final View meteredManualView = getView().findViewById(R.id.metered_manual_view);
            final TextView meteredManualValue = (TextView) getView().findViewById(R.id.metered_manual_value);
            meteredManualView.setVisibility(View.VISIBLE);
            int meteredManualStringResId =
                    UserSettingResource.getShortStringResId(mUserSettings.get(UserSettingKey.METERED_MANUAL));
            meteredManualValue.setText(meteredManualStringResId);
            // Gives the research tracker the starting metered manual value before any tap can
            // change it.
            ResearchUtil.getInstance().initMeteredManual((MeteredManual) mUserSettings.get(UserSettingKey.METERED_MANUAL));
            meteredManualView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MeteredManual current = mUserSettings.get(UserSettingKey.METERED_MANUAL);
                    MeteredManual next = getNextMeteredManual(current);
                    int stringResId = UserSettingResource.getShortStringResId(next);
                    meteredManualValue.setText(stringResId);
                    mUserSettings.set(next);
                    ResearchUtil.getInstance().sendChangeMeteredManualEvent(
                            UserSettingKey.METERED_MANUAL.toString(), current, next);
                }
            });
        }

        View gridLineView = rootView.findViewById(R.id.grid_line);
        final TextView gridLineValue = (TextView) rootView.findViewById(R.id.grid_line_value);
        if (gridLineView != null && gridLineValue != null) {
            // Grid and frame lines are stored in CinemaSettings, not in user settings, and are not
            // gated on platform capability.
            int currentId = CinemaSettingResource.getShortStringResId(CinemaSettings.getInstance().get(
                    CinemaSettingKeys.KEY_GRID_LINE));
            gridLineValue.setText(currentId);
            gridLineView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GridLine current = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_GRID_LINE);
                    GridLine next = getNextGridLine(current);
                    // The new value is stored before the label is refreshed and the change event,
                    // which reports both old and new values, is sent.
                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_GRID_LINE, next);
                    int stringResId = CinemaSettingResource.getShortStringResId(next);
                    gridLineValue.setText(stringResId);
                    ResearchUtil.getInstance().sendGridLineChangeEvent(Event.Gridline.GRID_LINE.toString(),
                            current, next, Event.ChangeLocation.MENU);
                }
            });
        }

        View frameLineView = rootView.findViewById(R.id.frame_line);
        final TextView frameLineValue = (TextView) rootView.findViewById(R.id.frame_line_value);
        if (frameLineView != null && frameLineValue != null) {
            int currentId = CinemaSettingResource.getShortStringResId(CinemaSettings.getInstance().get(
                    CinemaSettingKeys.KEY_FRAME_LINE));
            frameLineValue.setText(currentId);
            frameLineView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FrameLine current = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FRAME_LINE);
                    FrameLine next = getNextFrameLine(current);
                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_FRAME_LINE, next);
                    int stringResId = CinemaSettingResource.getShortStringResId(next);
                    frameLineValue.setText(stringResId);
                    ResearchUtil.getInstance().sendFrameLineChangeEvent(Event.FrameLine.FRAME_LINE.toString(),
                            current, next, Event.ChangeLocation.MENU);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Runs on resume because row visibility is only decided in onActivityCreated, and
        // setNextFocus chains visible rows only.
        super.onResume();
        View rootView = getView();
        if (rootView != null) {
            setNextFocus(rootView);
        }
    }

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_disp_custom, container, false);
    }

    @Override
    protected int getTitleId() {
        return R.string.cinema_rec_1st_disp_custom_txt;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Links the visible children of item_container into an up/down chain below top_title and skips
     * hidden ones. For rows A visible, B gone and C visible, the title goes down to A, A and C
     * link to each other, and C points down to itself. An empty or missing container leaves focus
     * untouched.
     */
    private void setNextFocus(View rootView) {
        final ViewGroup itemView = (ViewGroup) rootView.findViewById(R.id.item_container);
        if (itemView == null) {
            return;
        }
        View currentView = null;
        for (int index = 0; index < itemView.getChildCount(); index++) {
            final View targetView = itemView.getChildAt(index);
            if (targetView.getVisibility() != View.VISIBLE) {
                // When the last child is hidden, the last visible row is made to point down to
                // itself, so focus never moves onto a hidden row.
                if (index == itemView.getChildCount() - 1 && currentView != null) {
                    currentView.setNextFocusDownId(currentView.getId());
                }
                continue;
            }
            if (currentView == null) {
                // The first visible row is linked to the title, so focus moves from the title into
                // the list and back.
                View topView = rootView.findViewById(R.id.top_title);
                topView.setNextFocusDownId(targetView.getId());
                targetView.setNextFocusUpId(topView.getId());
            } else {
                currentView.setNextFocusDownId(targetView.getId());
                targetView.setNextFocusUpId(currentView.getId());
            }
            if (index == itemView.getChildCount() - 1) {
                targetView.setNextFocusDownId(targetView.getId());
            }
            currentView = targetView;
        }
    }

    private FrameLine getNextFrameLine(FrameLine current) {
        // Cycles 2.39:1, 2.00:1, 16:9, 4:3, OFF and back to 2.39:1; any unlisted value yields OFF.
        FrameLine next = FrameLine.OFF;

        switch (current) {
            case _2_39_1:
                next = FrameLine._2_00_1;
                break;
            case _2_00_1:
                next = FrameLine._16_9;
                break;
            case _16_9:
                next = FrameLine._4_3;
                break;
            case _4_3:
                next = FrameLine.OFF;
                break;
            case OFF:
                next = FrameLine._2_39_1;
                break;
            default:
                break;
        }
        return next;
    }

    private GridLine getNextGridLine(GridLine current) {
        // Toggles between ON and OFF; any unlisted value yields OFF.
        GridLine next = GridLine.OFF;

        switch (current) {
            case ON:
                next = GridLine.OFF;
                break;
            case OFF:
                next = GridLine.ON;
                break;
            default:
                break;
        }
        return next;
    }

    private Histogram getNextHistogram(Histogram current) {
        // Toggles between LUMINANCE and OFF; any unlisted value yields OFF.
        Histogram next = Histogram.OFF;

        switch (current) {
            case LUMINANCE:
                next = Histogram.OFF;
                break;
            case OFF:
                next = Histogram.LUMINANCE;
                break;
            default:
                break;
        }
        return next;
    }

    private MeteredManual getNextMeteredManual(MeteredManual current) {
        // Toggles between ON and OFF; here any unlisted value yields ON rather than OFF.
        MeteredManual next = MeteredManual.ON;

        switch (current) {
            case ON:
                next = MeteredManual.OFF;
                break;
            case OFF:
                next = MeteredManual.ON;
                break;
            default:
                break;
        }
        return next;
    }
}
