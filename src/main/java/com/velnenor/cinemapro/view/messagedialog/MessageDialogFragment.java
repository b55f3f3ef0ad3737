/*
 * Shows a message dialog described by a MessageDialogRequest kept in the fragment arguments, and
 * reports what happens to it to the host when the host implements Messageable. newInstance stores
 * the request, and onCreateDialog reads it back, applies its cancelable setting and builds the
 * dialog with this fragment's listeners. onStart reports the opening, the positive and negative
 * buttons report their button codes, and onCancel reports BUTTON_NEUTRAL. onDismiss sends a
 * research event and reports BUTTON_NONE. The checkbox state is tracked as it changes and saved to
 * settings on a positive click.
 */
package com.velnenor.cinemapro.view.messagedialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import com.velnenor.cinemapro.Messageable;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.idd.IddUtil;
import com.velnenor.cinemapro.setting.CinemaSettings;

/**
 * DialogFragment for manage MessageDialog.
 */
public class MessageDialogFragment extends DialogFragment {
    /**
     * Key under which newInstance stores the request and from which every callback reads it back.
     */
    private static final String ARGS_MESSAGE_DIALOG_REQUEST = "message_dialog_request";
    /**
     * Button code for a plain dismiss; 0 differs from DialogInterface's BUTTON_POSITIVE,
     * BUTTON_NEGATIVE and BUTTON_NEUTRAL, which are -1, -2 and -3.
     */
    private static final int BUTTON_NONE = 0;
    private Messageable mMessageable;
    /**
     * Stays false unless the user ticks the box, so a positive click without touching it saves
     * nothing.
     */
    private boolean mIsChecked = false;

    /**
     * Create MessageDialogFragment.
     * @param request dialog request object
     * @return MessageDialogFragment
     */
    public static MessageDialogFragment newInstance(MessageDialogRequest request) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        // The request travels in the arguments bundle, which the fragment framework keeps when it
        // recreates the fragment, so it must be Serializable.
        bundle.putSerializable(ARGS_MESSAGE_DIALOG_REQUEST, request);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not Messageable leaves this null, and the onStart, onCancel, onDismiss and
        // button click notifications are skipped.
        if (context instanceof  Messageable) {
            mMessageable = (Messageable) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MessageDialogRequest parameter = null;
        if (getArguments() != null) {
            parameter = (MessageDialogRequest) getArguments().getSerializable(ARGS_MESSAGE_DIALOG_REQUEST);
            if (CamLog.DEBUG) {
                CamLog.d("create message dialog : " + parameter);
            }
        }
        // A missing or null request fails here rather than building an empty dialog.
        if (parameter == null) {
            throw new IllegalArgumentException("no MessageDialogRequest");
        }
        OnClickPositiveListener onclickPositiveListener = new OnClickPositiveListener(parameter, this);
        OnClickNegativeListener onClickNegativeListener = new OnClickNegativeListener(parameter, this);
        OnCancelListener onCancelListener = new OnCancelListener();
        OnDismissListener onDismissListener = new OnDismissListener();
        CompoundButton.OnCheckedChangeListener onCheckedChangerListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsChecked = isChecked;
            }
        };

        // With USE_DEFAULT the fragment keeps its current cancelable state; TRUE makes it
        // cancelable and any other value makes it not cancelable.
        if(parameter.mDialogId.isCancelable != Cancelable.USE_DEFAULT){
            setCancelable(parameter.mDialogId.isCancelable == Cancelable.TRUE);
        }

        return new MessageDialogBuilder().create(getActivity(), parameter, onclickPositiveListener, onClickNegativeListener, onCancelListener, onDismissListener,
                onCheckedChangerListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getShowsDialog is false when the fragment is shown as a plain fragment, and then no
        // opening is reported.
        if (mMessageable != null && getArguments() != null && getShowsDialog()) {
            mMessageable.notifyDialogOpened((MessageDialogRequest) getArguments().getSerializable(ARGS_MESSAGE_DIALOG_REQUEST));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mMessageable != null && getArguments() != null) {
            // A cancel reports BUTTON_NEUTRAL here; onDismiss may then report the same request
            // again with BUTTON_NONE.
            mMessageable.notifyDialogDismiss((MessageDialogRequest) getArguments().getSerializable(ARGS_MESSAGE_DIALOG_REQUEST),
                    DialogInterface.BUTTON_NEUTRAL);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mMessageable != null && getArguments() != null) {
            MessageDialogRequest messageDialogRequest = (MessageDialogRequest) getArguments().getSerializable(ARGS_MESSAGE_DIALOG_REQUEST);
            if (messageDialogRequest != null) {
                int dialogNumber = IddUtil.getErrorDialogNumber(messageDialogRequest.mDialogId);
                // Integer.MAX_VALUE marks a dialog with no research number, and no closed event is
                // sent for it.
                if (dialogNumber != Integer.MAX_VALUE) {
                    ResearchUtil.getInstance().sendDialogClosedEvent(dialogNumber);
                }
                mMessageable.notifyDialogDismiss(messageDialogRequest, BUTTON_NONE);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means listener callbacks that fire after detach no longer
        // reach it.
        mMessageable = null;
    }

    /**
     * Only logs, and only in debug builds; host notification on dismiss is done by the fragment's
     * own onDismiss.
     */
    private static class OnDismissListener implements DialogInterface.OnDismissListener {
        public void onDismiss(DialogInterface dialog) {
            if (CamLog.DEBUG) {
                CamLog.d("OnDismissListener onDismiss()");
            }
        }
    }

    private static class OnCancelListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            if (CamLog.DEBUG) {
                CamLog.d("OnCancelListener onCancel()");
            }
        }
    }

    /**
     * Static, so it reaches the host only through the fragment reference it was given.
     */
    private static class OnClickNegativeListener implements DialogInterface.OnClickListener {
        private final MessageDialogRequest mParameter;
        private final MessageDialogFragment mFragment;

        OnClickNegativeListener(MessageDialogRequest parameter, MessageDialogFragment fragment) {
            this.mParameter = parameter;
            this.mFragment = fragment;
        }

        public void onClick(DialogInterface dialog, int which) {
            if (CamLog.DEBUG) {
                CamLog.d("OnClickNegativeListener onClick()");
            }
            if (mFragment.mMessageable != null) {
                mFragment.mMessageable.notifyDialogDismiss(mParameter, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }

    /**
     * Not static, because it reads the outer fragment's mIsChecked; onCreateDialog passes that
     * same fragment as mFragment.
     */
    private class OnClickPositiveListener implements DialogInterface.OnClickListener {
        private final MessageDialogRequest mParameter;
        private final MessageDialogFragment mFragment;

        OnClickPositiveListener(MessageDialogRequest parameter, MessageDialogFragment fragment) {
            this.mParameter = parameter;
            this.mFragment = fragment;
        }

        public void onClick(DialogInterface dialog, int which) {
            if (CamLog.DEBUG) {
                CamLog.d("onClickPositiveListener onClick()");
            }
            // Only a ticked box is written, and always as true; an unticked box leaves the stored
            // setting as it was.
            if (mIsChecked && mParameter.mDialogId.checkBoxKey != null) {
                CinemaSettings.getInstance().set(mParameter.mDialogId.checkBoxKey, mIsChecked);
            }
            if (mFragment.mMessageable != null) {
                mFragment.mMessageable.notifyDialogDismiss(mParameter, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }
}
