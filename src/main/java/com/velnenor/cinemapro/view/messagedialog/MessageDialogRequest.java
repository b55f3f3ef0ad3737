/*
 * Carries a dialog id plus optional arguments that the builder passes into string resource
 * formats. toString prints both, e.g. MessageDialogRequest{ERROR_UNKNOWN, options=a,b}, or
 * options=null when there are none.
 */
package com.velnenor.cinemapro.view.messagedialog;

import java.io.Serializable;

/**
 * Request parameter for message dialog
 */
public class MessageDialogRequest implements Serializable {

    /**
     * The dialog id.
     */
    public DialogId mDialogId;
    /**
     * The options for text view.
     */
    public Object[] mOptions;

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append(getClass().getSimpleName());
        info.append("{");
        info.append(mDialogId);
        info.append(", options=");
        if (mOptions == null) {
            info.append("null");
        } else {
            for (int i = 0, len = mOptions.length; i < len; ++i) {
                if (i > 0) {
                    info.append(",");
                }
                info.append(mOptions[i]);
            }
        }
        info.append("}");
        return info.toString();
    }
}
