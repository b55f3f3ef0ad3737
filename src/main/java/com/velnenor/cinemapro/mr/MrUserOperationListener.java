package com.velnenor.cinemapro.mr;

import com.velnenor.cinemapro.mr.setting.SlotItem;

/**
 * Notifies user operation to user of this interface.
 */
public interface MrUserOperationListener {
    /** To process processes when load setting is called. */
    void onLoadSettings();

    /** To process processes when overwrite slot is called. */
    void onOverWriteSettings();

    /** To show the SlotItem that user selected. */
    void onSlotItemSelected(SlotItem message);
}
