/*
 * Shows a standard alert dialog whose title, message, up to two buttons and optional checkbox all
 * come from fragment arguments written by its builder. onCreate copies the arguments into fields,
 * and onCreateDialog builds the dialog from those fields. A button press or a cancel becomes a
 * result code plus an Intent, which finish hands to the listener. When an optional action is set,
 * the Intent also carries the checkbox state under EXTRA_OPTIONAL_ACTION.
 */
package com.velnenor.album.cinema.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.os.Bundles;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Public so that receivers can read the checkbox state as a boolean extra from the result
     * Intent.
     */
    public static final String EXTRA_OPTIONAL_ACTION = EXTRA + "OPTIONAL_ACTION";

    private static final String EXTRA_TITLE_STR           = EXTRA + "TITLE_STR";
    private static final String EXTRA_TITLE_RES           = EXTRA + "TITLE_RES";

    private static final String EXTRA_MESSAGE_STR         = EXTRA + "MESSAGE_STR";
    private static final String EXTRA_MESSAGE_CHR         = EXTRA + "MESSAGE_CHR";
    private static final String EXTRA_MESSAGE_RES         = EXTRA + "MESSAGE_RES";
    private static final String EXTRA_MESSAGE_FORMAT_ARGS = EXTRA + "MESSAGE_FORMAT_ARGS";

    private static final String EXTRA_AFFIRMATIVE_ACTION = EXTRA + "AFFIRMATIVE_ACTION";
    private static final String EXTRA_ALTERNATIVE_ACTION = EXTRA + "ALTERNATIVE_ACTION";
    private static final String EXTRA_DISMISSIVE_ACTION  = EXTRA + "DISMISSIVE_ACTION";

    private static final String EXTRA_DISMISSIBLE = EXTRA + "DISMISSIBLE";

    protected String mTitle;
    private CharSequence mMessage;
    protected int mAffirmativeAction;
    protected int mAlternativeAction;
    protected int mDismissiveAction;
    protected boolean mDismissible;
    private int mOptionalAction;

    /**
     * Assigned only when onCreateDialog inflates the custom layout; getResult reads it only when
     * mOptionalAction is non-zero, which is the same condition that inflates it.
     */
    private CheckBox mOptionalActionCheckbox;

    public static class Builder extends BuilderBase<Builder, AlertDialogFragment> {
        public Builder(Context context) {
            super(context, AlertDialogFragment.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getActivity();
        Bundle args = getArguments();

        // mTitle is passed as its own fallback, so when there is no title argument it keeps
        // whatever value it already holds.
        mTitle               = getTitle(context, args, mTitle);
        mMessage             = getMessage(context, args, "");
        // The positive button defaults to the platform OK string; storing 0 through
        // setAffirmativeAction leaves the button out.
        mAffirmativeAction   = Bundles.getInt(args, EXTRA_AFFIRMATIVE_ACTION, android.R.string.ok);
        mAlternativeAction   = Bundles.getInt(args, EXTRA_ALTERNATIVE_ACTION);
        mDismissiveAction    = Bundles.getInt(args, EXTRA_DISMISSIVE_ACTION);
        mDismissible         = Bundles.getBoolean(args, EXTRA_DISMISSIBLE, true);
        mOptionalAction      = Bundles.getInt(args, EXTRA_OPTIONAL_ACTION);

        // An empty title removes the title area instead of showing a blank one. A dialog that is
        // not dismissible ignores back presses and outside taps, so only a button can close it.
        setStyle(TextUtils.isEmpty(mTitle) ? STYLE_NO_TITLE : 0, 0);
        setCancelable(mDismissible);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (mAffirmativeAction != 0) {
            builder.setPositiveButton(mAffirmativeAction, this);
        }
        // The dismissive and alternative actions both use the negative button; the builder's
        // setters remove each other's key, so normally only one of these two branches applies.
        if (mDismissiveAction != 0) {
            builder.setNegativeButton(mDismissiveAction, this);
        }
        if (mAlternativeAction != 0) {
            builder.setNegativeButton(mAlternativeAction, this);
        }
        // Without an optional action a plain message is enough. Otherwise the message and the
        // checkbox are inflated from a layout that must contain android.R.id.message and
        // android.R.id.checkbox.
        if (mOptionalAction == 0) {
            builder.setMessage(mMessage);
        } else {
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            View messageLayout = inflater.inflate(R.layout.common_dialog_alert, null);
            TextView messageTextView = (TextView) messageLayout.findViewById(android.R.id.message);
            messageTextView.setText(mMessage);
            mOptionalActionCheckbox = (CheckBox) messageLayout.findViewById(android.R.id.checkbox);
            mOptionalActionCheckbox.setText(mOptionalAction);
            builder.setView(messageLayout);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive gives RESULT_OK (-1). Negative gives BUTTON_NEGATIVE (-2) when it is the
        // alternative action, so callers can tell it apart from a plain dismissal. A dismissal,
        // like any other button, gives RESULT_CANCELED (0).
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                setResult(Activity.RESULT_OK, getResult());
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (mAlternativeAction != 0) {
                    setResult(DialogInterface.BUTTON_NEGATIVE, getResult());
                } else {
                    setResult(Activity.RESULT_CANCELED, getResult());
                }
                break;
            default:
                setResult(Activity.RESULT_CANCELED, getResult());
                break;
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        setResult(Activity.RESULT_CANCELED, getResult());
        finish();
    }

    /**
     * A literal string takes precedence over a resource; a resource id of 0, or no title key at
     * all, falls through to the default.
     */
    private static String getTitle(Context context, Bundle args, String defaultValue) {
        if (args == null) {
            return defaultValue;
        }
        if (args.containsKey(EXTRA_TITLE_STR)) {
            return args.getString(EXTRA_TITLE_STR);
        }
        if (args.containsKey(EXTRA_TITLE_RES)) {
            int res = args.getInt(EXTRA_TITLE_RES);
            if (res != 0) {
                return context.getString(res);
            }
        }
        return defaultValue;
    }

    /**
     * Keys are checked in the order string, CharSequence, resource, which is why each builder
     * setter clears the other keys so that the latest call wins. Example: setMessage(id, "3")
     * stores the id and {"3"}, and the message becomes getString(id, "3"); with a null format
     * array it is getString(id).
     */
    private static CharSequence getMessage(Context context, Bundle args, String defaultValue) {
        if (args == null) {
            return defaultValue;
        }
        if (args.containsKey(EXTRA_MESSAGE_STR)) {
            return args.getString(EXTRA_MESSAGE_STR);
        }
        if (args.containsKey(EXTRA_MESSAGE_CHR)) {
            return args.getCharSequence(EXTRA_MESSAGE_CHR);
        }
        if (args.containsKey(EXTRA_MESSAGE_RES)) {
            int res = args.getInt(EXTRA_MESSAGE_RES);
            if (res != 0) {
                String[] formatArgs = args.getStringArray(EXTRA_MESSAGE_FORMAT_ARGS);
                return formatArgs == null ? context.getString(res) : context.getString(res, (Object[]) formatArgs);
            }
        }
        return defaultValue;
    }

    private Intent getResult() {
        Intent result = new Intent();
        if (mOptionalAction != 0) {
            result.putExtra(EXTRA_OPTIONAL_ACTION, mOptionalActionCheckbox.isChecked());
        }
        return result;
    }

    /**
     * B is the concrete builder type, so each setter returns it through an unchecked cast and
     * calls can be chained on subclass builders.
     */
    public abstract static class BuilderBase<B extends BuilderBase, D extends AlertDialogFragment> extends BaseDialogFragment.BuilderBase<B, D> {

        protected BuilderBase(Context context, Class<? extends D> clazz) {
            super(context, clazz);
        }

        public B setTitle(int resId) {
            mArgs.putInt(EXTRA_TITLE_RES, resId);
            mArgs.remove(EXTRA_TITLE_STR);
            return (B) this;
        }

        public B setTitle(String title) {
            mArgs.putString(EXTRA_TITLE_STR, title);
            mArgs.remove(EXTRA_TITLE_RES);
            return (B) this;
        }

        public B setMessage(int resId, String... formatArgs) {
            mArgs.putInt(EXTRA_MESSAGE_RES, resId);
            mArgs.putStringArray(EXTRA_MESSAGE_FORMAT_ARGS, formatArgs);
            // Clears the two literal message keys, because getMessage checks them before the
            // resource and they would otherwise shadow it.
            mArgs.remove(EXTRA_MESSAGE_STR);
            mArgs.remove(EXTRA_MESSAGE_CHR);
            return (B) this;
        }

        public B setMessage(String message) {
            mArgs.putString(EXTRA_MESSAGE_STR, message);
            mArgs.remove(EXTRA_MESSAGE_CHR);
            mArgs.remove(EXTRA_MESSAGE_RES);
            mArgs.remove(EXTRA_MESSAGE_FORMAT_ARGS);
            return (B) this;
        }

        public B setMessage(CharSequence message) {
            mArgs.putCharSequence(EXTRA_MESSAGE_CHR, message);
            mArgs.remove(EXTRA_MESSAGE_STR);
            mArgs.remove(EXTRA_MESSAGE_RES);
            mArgs.remove(EXTRA_MESSAGE_FORMAT_ARGS);
            return (B) this;
        }

        public B setAffirmativeAction(int resId) {
            mArgs.putInt(EXTRA_AFFIRMATIVE_ACTION, resId);
            return (B) this;
        }

        /**
         * Dismissive and alternative actions share the negative button, so setting one removes the
         * other.
         */
        public B setDismissiveAction(int resId) {
            mArgs.putInt(EXTRA_DISMISSIVE_ACTION, resId);
            mArgs.remove(EXTRA_ALTERNATIVE_ACTION);
            return (B) this;
        }

        public B setAlternativeAction(int resId) {
            mArgs.putInt(EXTRA_ALTERNATIVE_ACTION, resId);
            mArgs.remove(EXTRA_DISMISSIVE_ACTION);
            return (B) this;
        }

        public B setDismissible(boolean value) {
            mArgs.putBoolean(EXTRA_DISMISSIBLE, value);
            return (B) this;
        }

        /**
         * A non-zero id becomes the checkbox label and makes the result Intent carry the checkbox
         * state.
         */
        public B setOptionalAction(int resId) {
            mArgs.putInt(EXTRA_OPTIONAL_ACTION, resId);
            return (B) this;
        }
    }
}
