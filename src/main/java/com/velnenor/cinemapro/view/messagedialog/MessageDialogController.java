/*
 * Queues message dialog requests by priority and shows them one at a time. An IMMEDIATELY request
 * is the only kind that replaces the dialog already on screen. request() filters out duplicates,
 * sorts the new request into mMessageList and calls show(), which builds the head request's dialog
 * through MessageDialogBuilder, removes that request from the queue and records its id in
 * mCurrentDialogId. Each dialog's callbacks are wrapped so they report the originating request,
 * and the dismiss wrapper resets state and calls show() again, so the queue drains by one dialog
 * per dismissal.
 */
package com.velnenor.cinemapro.view.messagedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.setting.CinemaSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MessageDialogController {

    public interface MessageDialogOnOpenListener {
        void onOpen(MessageDialogRequest request);
    }

    public interface MessageDialogOnCancelListener {
        void onCancel(MessageDialogRequest request);
    }

    public interface MessageDialogOnClickListener {
        void onClick(MessageDialogRequest request);
    }

    public interface MessageDialogOnDismissListener {
        void onDismiss(MessageDialogRequest request);
    }

    /**
     * Orders by ascending priority value, so IMMEDIATELY (0) comes before NORMAL (1) and LOW (2).
     * Collections.sort is stable, so requests of equal priority keep their arrival order.
     */
    private static class PriorityComparator
        implements Comparator<MessageDialogRequest>, Serializable {

        @Override
        public int compare(MessageDialogRequest o1, MessageDialogRequest o2) {
            int thisPriority = o1.mDialogId.messagePriority.priority;
            int targetPriority = o2.mDialogId.messagePriority.priority;
            if (thisPriority < targetPriority) {
                return -1;
            } else if (thisPriority > targetPriority) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Binds the button to the request it was built for, so the client gets that request instead of
     * the DialogInterface; the button index is not forwarded.
     */
    private class OnClickPositiveListener implements DialogInterface.OnClickListener {
        private final MessageDialogRequest mParameter;

        OnClickPositiveListener(MessageDialogRequest parameter) {
            mParameter = parameter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mOnClickPositiveListener.onClick(mParameter);
        }
    }

    /**
     * Same binding as the positive wrapper, for the negative button.
     */
    private class OnClickNegativeListener implements DialogInterface.OnClickListener {
        private final MessageDialogRequest mParameter;

        OnClickNegativeListener(MessageDialogRequest parameter) {
            mParameter = parameter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mOnClickNegativeListener.onClick(mParameter);
        }
    }

    /**
     * A cancel also dismisses the dialog, so the dismiss wrapper runs after this one.
     */
    private class OnCancelListener implements DialogInterface.OnCancelListener {
        private final MessageDialogRequest mParameter;

        OnCancelListener(MessageDialogRequest parameter) {
            mParameter = parameter;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            mOnCancelListener.onCancel(mParameter);
        }
    }

    private class OnDismissListener implements DialogInterface.OnDismissListener {
        private final MessageDialogRequest mParameter;

        OnDismissListener(MessageDialogRequest parameter) {
            mParameter = parameter;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            mOnDismissListener.onDismiss(mParameter);

            // The client is told first, then the shown state is reset and the next queued request,
            // if any, is shown. Clearing the whole list is enough because it holds at most one
            // dialog: show() removes the old entry before it adds a new one.
            mDialogList.clear();
            mCurrentDialogId = null;

            show();
        }
    }

    private final Context mContext;
    private final List<MessageDialogRequest> mMessageList = new ArrayList<>();
    private final List<AlertDialog> mDialogList = new ArrayList<>();
    private final MessageDialogOnOpenListener mOnOpenListener;
    private final MessageDialogOnCancelListener mOnCancelListener;
    private final MessageDialogOnClickListener mOnClickPositiveListener;
    private final MessageDialogOnClickListener mOnClickNegativeListener;
    private final MessageDialogOnDismissListener mOnDismissListener;
    /**
     * Id of the dialog on screen, or null when none; it drives isOpened(), duplicate checks and
     * preemption.
     */
    private DialogId mCurrentDialogId;

    public MessageDialogController(Activity context,
            MessageDialogOnClickListener onClickPositiveListener,
            MessageDialogOnClickListener onClickNegativeListener,
            MessageDialogOnCancelListener onCancelListener,
            MessageDialogOnDismissListener onDismissListener,
            MessageDialogOnOpenListener onOpenListener) {
        mContext = context;

        mOnClickPositiveListener = onClickPositiveListener;
        mOnClickNegativeListener = onClickNegativeListener;
        mOnCancelListener = onCancelListener;
        mOnDismissListener = onDismissListener;
        mOnOpenListener = onOpenListener;
    }

    public boolean request(MessageDialogRequest request) {
        CamLog.d("request() E DLG_ID = " + request.mDialogId);

        // While an IMMEDIATELY dialog is shown, every request is refused with false and not
        // queued, even another IMMEDIATELY one.
        if (mCurrentDialogId != null) {
            if (mCurrentDialogId.messagePriority.priority == MessagePriority.IMMEDIATELY.priority) {
                CamLog.d("request() immediately priority dialog showing: " + mCurrentDialogId);
                return false;
            }
        }

        // A duplicate of the shown or a queued dialog still returns true, so repeated requests
        // never stack copies.
        if (mCurrentDialogId == request.mDialogId) {
            CamLog.d("request() current showing");
            return true;
        }

        for (MessageDialogRequest req : mMessageList) {
            if (req.mDialogId == request.mDialogId) {
                CamLog.d("request() already requested.");
                return true;
            }
        }

        // The head at index 0 is always the next dialog to show; for example, a queue of [LOW]
        // plus a NORMAL request becomes [NORMAL, LOW].
        mMessageList.add(request);
        Collections.sort(mMessageList, new PriorityComparator());
        show();

        return true;
    }

    private void show() {

        if (mMessageList.isEmpty()) {
            return;
        } else if (mCurrentDialogId != null) {
            // A non-IMMEDIATELY head waits for a dismissal. An IMMEDIATELY head replaces the shown
            // dialog, whose dismiss listener is cleared first so its wrapper neither resets state
            // nor re-enters show(); the replaced request is not requeued.
            if (mMessageList.get(0).mDialogId.messagePriority.priority
                    != MessagePriority.IMMEDIATELY.priority) {
                CamLog.d("show() Message is shown");
                return;
            } else {
                int index = mDialogList.size() - 1;
                mDialogList.get(index).setOnDismissListener(null);
                mDialogList.get(index).dismiss();
                mDialogList.remove(index);
            }
        }

        MessageDialogBuilder builder = new MessageDialogBuilder();
        mDialogList.add(
                builder.create(mContext, mMessageList.get(0),
                        new OnClickPositiveListener(mMessageList.get(0)),
                        new OnClickNegativeListener(mMessageList.get(0)),
                        new OnCancelListener(mMessageList.get(0)),
                        new OnDismissListener(mMessageList.get(0)),
                        new CompoundButton.OnCheckedChangeListener() {
                            /**
                             * The checked change event handler.
                             * <p>
                             * Sets user setting to specified key.
                             *
                             * @param buttonView Unused.
                             * @param check      The current value of user setting.
                             */
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                    boolean check) {
                                // Reads mCurrentDialogId at toggle time, which by then is this
                                // dialog's id because it is set just after show().
                                CinemaSettings.getInstance()
                                        .set(mCurrentDialogId.checkBoxKey, check);
                            }
                        }));

        // The client hears onOpen before the dialog appears; the current id is set and the head
        // removed only after showing.
        mOnOpenListener.onOpen(mMessageList.get(0));

        mDialogList.get(mDialogList.size() - 1).show(); //Show dialog
        mCurrentDialogId = mMessageList.get(0).mDialogId; //Save showing dialog id
        mMessageList.remove(0);
    }

    public void dismiss(DialogId id) {
        // Dismissing the shown dialog fires its dismiss wrapper, which advances the queue. For any
        // other id, every queued request with that id is dropped without a callback.
        if (mCurrentDialogId == id) {
            mDialogList.get(0).dismiss();
        } else {
            Iterator<MessageDialogRequest> iterator = mMessageList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().mDialogId == id) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean isOpened() {
        return mCurrentDialogId != null;
    }
}
