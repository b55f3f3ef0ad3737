/*
 * Base for dialog fragments that report a result code and an Intent to a listener when they close,
 * much like an activity result. Subclasses call setResult and then finish. The result pair
 * survives recreation through the saved instance state. setArguments merges into any existing
 * bundle, so the marker flags can be added after the builder's arguments are in place.
 */
package com.velnenor.album.cinema.common.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnenor.album.cinema.common.os.Bundles;

public abstract class BaseDialogFragment extends DialogFragment {

    protected static final String EXTRA = BaseDialogFragment.class.getPackage().getName() + ".extra.";

    private static final String KEY_RESULT_CODE = "result_code";
    private static final String KEY_DATA        = "data";

    private static final String EXTRA_IS_FOR_RESULT = EXTRA + "IS_FOR_RESULT";
    private static final String EXTRA_IS_TRANSIENT  = EXTRA + "IS_TRANSIENT";

    /**
     * A do-nothing listener, so finish can call the listener without a null check; setListener
     * falls back to it when given null.
     */
    private static final OnDialogResultListener sNullListener = new OnDialogResultListener() {
        @Override
        public void onDialogResult(String dialogTag, int resultCode, Intent data) {}
    };

    public static abstract class BuilderBase<B extends BuilderBase, D extends BaseDialogFragment> {

        private final Class<? extends D> mClass;

        protected Context mContext;
        protected Bundle mArgs;

        protected BuilderBase(Context context, Class<? extends D> clazz) {
            mContext = context;
            mClass = clazz;
            mArgs = new Bundle();
        }

        public final D build() {
            // Fragment.instantiate creates the class through its no-argument constructor and
            // attaches mArgs as its arguments, so every setting must live in the bundle to survive
            // recreation.
            return (D) Fragment.instantiate(mContext, mClass.getName(), mArgs);
        }
    }

    private int mResultCode;
    private Intent mData;

    private OnDialogResultListener mListener = sNullListener;

    @Override
    public void setArguments(Bundle args) {
        if (getArguments() == null) {
            super.setArguments(args);
        } else {
            // Later bundles are merged into the existing one, so markForResult and markTransient
            // add their flag without losing the builder's keys.
            getArguments().putAll(args);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so RESULT_CANCELED and an empty Intent are
        // passed as the defaults.
        mResultCode = Bundles.getInt(savedInstanceState, KEY_RESULT_CODE, Activity.RESULT_CANCELED);
        mData = Bundles.getParcelable(savedInstanceState, KEY_DATA, Intent.class, new Intent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_RESULT_CODE, mResultCode);
        outState.putParcelable(KEY_DATA, mData);
    }

    protected void setResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        // A null Intent is replaced with an empty one, so the listener and onSaveInstanceState
        // always get a non-null Intent.
        mData = data == null ? new Intent() : data;
    }

    protected void finish() {
        // Dismisses the dialog before notifying, so the listener runs after the dialog has been
        // told to close.
        dismiss();
        mListener.onDialogResult(getTag(), mResultCode, mData);
    }

    void markForResult() {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_FOR_RESULT, true);
        setArguments(args);
    }

    boolean isForResult() {
        return Bundles.getBoolean(getArguments(), EXTRA_IS_FOR_RESULT);
    }

    void markTransient() {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_TRANSIENT, true);
        setArguments(args);
    }

    boolean isTransient() {
        return Bundles.getBoolean(getArguments(), EXTRA_IS_TRANSIENT);
    }

    void setListener(OnDialogResultListener listener) {
        mListener = (listener == null) ? sNullListener : listener;
    }
}
