/*
 * Shows a list picker dialog built from fragment arguments and reports the chosen index as an
 * Intent extra through the inherited setResult and finish calls. The nested builders write labels,
 * icons, default choice and flags into the arguments bundle; onCreate reads them back, and
 * onCreateDialog picks one of four list styles from whether icons exist and whether radio
 * indicators are visible. With confirmation disabled, a tap on an item ends the dialog at once;
 * with it enabled, taps only record the index and the positive or negative button delivers the
 * result.
 */
package com.velnenor.album.cinema.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.os.Bundles;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog to choose one item from a list.
 */
public class SingleChoiceDialogFragment extends AlertDialogFragment {

    /**
     * Public and unprefixed because the same key is used in the argument bundle, the saved state
     * and every result Intent, so callers read the chosen index with it.
     */
    public static final String EXTRA_CHECKED_ITEM = "EXTRA_CHECKED_ITEM";

    private static final String EXTRA_LABELS_STR = EXTRA + "LABELS_STR";

    private static final String EXTRA_LABELS_RES = EXTRA + "LABELS_RES";

    private static final String EXTRA_ICONS = EXTRA + "ICONS";

    private static final String EXTRA_CONFIRMATION_ENABLED = EXTRA + "CONFIRMATION_ENABLED";

    private static final String EXTRA_INDICATOR_VISIBILITY = EXTRA + "INDICATOR_VISIBILITY";

    /**
     * Holds the resolved label text, whether it came from strings or from resource IDs.
     */
    private String[] mLabels;

    private int[] mIcons;

    /**
     * Index of the selected row; -1 when neither arguments nor saved state supply one.
     */
    private int mCheckedItem;

    private boolean mConfirmationEnabled;

    private boolean mIndicatorVisibility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();

        // An empty array is the fallback, so a dialog built without labels shows an empty list
        // instead of failing here.
        mLabels = getLabels(activity, arguments, new String[0]);
        mIcons = Bundles.getIntArray(arguments, EXTRA_ICONS);
        mCheckedItem = Bundles.getInt(arguments, EXTRA_CHECKED_ITEM, -1);
        mConfirmationEnabled = Bundles.getBoolean(arguments, EXTRA_CONFIRMATION_ENABLED, false);
        mIndicatorVisibility = Bundles.getBoolean(arguments, EXTRA_INDICATOR_VISIBILITY, true);
        // Equals mConfirmationEnabled || mIndicatorVisibility: enabling confirmation forces the
        // indicator on. For example, confirmation true with visibility false yields true, so the
        // user can see which row the positive button will submit.
        mIndicatorVisibility = (mConfirmationEnabled && !mIndicatorVisibility)
                || mIndicatorVisibility;

        // Runs after the argument read so a selection made before a configuration change wins over
        // the builder's default, which is passed in as the fallback.
        mCheckedItem = Bundles.getInt(savedInstanceState, EXTRA_CHECKED_ITEM, mCheckedItem);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        // A non-empty icon array switches to the custom adapter; otherwise the platform's plain
        // text rows are used.
        if (mIcons.length > 0) {
            SingleChoiceListAdapter adapter = SingleChoiceListAdapter.create(
                    builder.getContext(), mLabels, mIcons, mIndicatorVisibility);
            if (mIndicatorVisibility) {
                // setSingleChoiceItems keeps the tapped row checked and marks mCheckedItem
                // initially, while setAdapter and setItems give plain rows without a check state.
                builder.setSingleChoiceItems(adapter, mCheckedItem, this);
            } else {
                builder.setAdapter(adapter, this);
            }
        } else {
            if (mIndicatorVisibility) {
                builder.setSingleChoiceItems(mLabels, mCheckedItem, this);
            } else {
                builder.setItems(mLabels, this);
            }
        }
        if (mConfirmationEnabled) {
            builder.setPositiveButton(mAffirmativeAction, this);
        }
        // The dismissive button only appears if the dialog is dismissible and has a label
        // resource; zero means no label.
        if (mConfirmationEnabled && mDismissible && mDismissiveAction != 0) {
            builder.setNegativeButton(mDismissiveAction, this);
        }
        // Both this and the dismissive button use the negative slot; when both conditions hold,
        // this later call replaces the dismissive label and the alternative action is what the
        // user sees.
        if (mConfirmationEnabled && mAlternativeAction != 0) {
            builder.setNegativeButton(mAlternativeAction, this);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_CHECKED_ITEM, mCheckedItem);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Button IDs are the negative DialogInterface constants, so any other value reaching the
        // default branch is a list row index of zero or more.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent positiveAction = new Intent();
                positiveAction.putExtra(EXTRA_CHECKED_ITEM, mCheckedItem);
                setResult(Activity.RESULT_OK, positiveAction);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // The same negative button reports either the alternative action together with the
                // current selection, or a plain cancellation, depending on whether an alternative
                // label was configured.
                if (mAlternativeAction != 0) {
                    Intent neutralAction = new Intent();
                    neutralAction.putExtra(EXTRA_CHECKED_ITEM, mCheckedItem);
                    // Result code for the alternative action.
                    setResult(-2, neutralAction);
                } else {
                    setResult(Activity.RESULT_CANCELED, new Intent());
                }
                finish();
                break;
            default:
                // The index is stored even when confirmation is on, so a later positive tap
                // reports the last row tapped; if no row was tapped, the positive result carries
                // the initial index, possibly -1.
                mCheckedItem = which;
                Intent itemAction = new Intent();
                itemAction.putExtra(EXTRA_CHECKED_ITEM, mCheckedItem);
                if (!mConfirmationEnabled) {
                    setResult(Activity.RESULT_OK, itemAction);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back presses and outside taps end up here and report a cancellation with an empty
        // Intent, matching the negative button without an alternative action.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private static String[] getLabels(
            Context context, Bundle args, String[] defaultValue) {
        if (args == null) {
            return defaultValue;
        }
        // A string array takes precedence over resource IDs; the builder removes the other key
        // anyway, so normally only one is present.
        String[] labels = args.getStringArray(EXTRA_LABELS_STR);
        if (labels != null) {
            return labels;
        }
        int[] resIds = args.getIntArray(EXTRA_LABELS_RES);
        if (resIds != null) {
            // Each resource ID is resolved in order, so labels keep the same indices as the IDs
            // passed to the builder.
            defaultValue = new String[resIds.length];
            for (int i = 0; i < resIds.length; i++) {
                defaultValue[i] = context.getString(resIds[i]);
            }
        }
        return defaultValue;
    }

    /**
     * Backs rows that carry an icon; each item pairs an optional label with an optional drawable
     * resource ID.
     */
    private static class SingleChoiceListAdapter extends ArrayAdapter<Pair<String, Integer>> {

        private LayoutInflater mInflater;
        private boolean mIndicatorVisibility;

        public static SingleChoiceListAdapter create(
                Context context, String[] labels, int[] icons, boolean indicatorVisibility) {
            List<Pair<String, Integer>> objects = new ArrayList<>();
            // The row count is the longer of the two arrays and the shorter side is padded with
            // null. With three labels and two icons, the third row is ("label3", null); with two
            // labels and three icons, the third row has no text but shows the icon.
            int num = Math.max(labels.length, icons.length);
            for (int i = 0; i < num; ++i) {
                String label = null;
                Integer icon = null;
                if (labels.length - 1 >= i) {
                    label = labels[i];
                }
                if (icons.length - 1 >= i) {
                    icon = icons[i];
                }
                objects.add(Pair.create(label, icon));
            }
            return new SingleChoiceListAdapter(context, indicatorVisibility, objects);
        }

        private SingleChoiceListAdapter(
                Context context, boolean indicatorVisibility,
                List<Pair<String, Integer>> objects) {
            // Resource 0 is passed because getView inflates its own layout instead of letting
            // ArrayAdapter do it.
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
            mIndicatorVisibility = indicatorVisibility;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused; the cast below requires the layout's root view to be a
                // CheckedTextView.
                convertView = mInflater.inflate(
                        R.layout.common_dialog_single_choice, parent, false);
            }
            CheckedTextView checkedTextView = (CheckedTextView) convertView;
            Pair<String, Integer> labelAndIcon = getItem(position);

            if (labelAndIcon != null) {
                checkedTextView.setText(labelAndIcon.first);
            }
            if (!mIndicatorVisibility) {
                // Removes the radio mark when indicators are hidden so rows look like a plain
                // menu.
                checkedTextView.setCheckMarkDrawable(null);
            }
            if (labelAndIcon != null && labelAndIcon.second != null) {
                Drawable icon = ContextCompat.getDrawable(getContext(), labelAndIcon.second);
                if (icon != null) {
                    checkedTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            icon, null, null, null);
                    // Uses the row's start padding as the gap between icon and text, keeping
                    // spacing symmetric.
                    checkedTextView.setCompoundDrawablePadding(checkedTextView.getPaddingStart());
                }
            } else {
                // Clears any icon left on a recycled view from a row that had one.
                checkedTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, null, null);
            }
            return convertView;
        }
    }

    /**
     * A builder to set up a dialog.
     * @param <B> The type of a child.
     * @param <D> The type of a dialog.
     */
    protected abstract static class BuilderBase
            <B extends BuilderBase, D extends SingleChoiceDialogFragment>
            extends AlertDialogFragment.BuilderBase<B, D> {

        protected BuilderBase(Context context, Class<? extends D> cls) {
            super(context, cls);
        }

        /**
         * Sets labels for the choices.
         * @param labels The labels.
         * @return This builder.
         */
        public B setLabels(String[] labels) {
            // Removing the resource-ID key keeps the two label sources mutually exclusive, so the
            // last setLabels call decides which one onCreate reads.
            mArgs.remove(EXTRA_LABELS_RES);
            mArgs.putStringArray(EXTRA_LABELS_STR, labels);
            return (B) this;
        }

        /**
         * Sets labels for the choices.
         * @param labelResIds The resource IDs of labels.
         * @return This builder.
         */
        public B setLabels(int[] labelResIds) {
            mArgs.remove(EXTRA_LABELS_STR);
            mArgs.putIntArray(EXTRA_LABELS_RES, labelResIds);
            return (B) this;
        }

        /**
         * Sets icons for the choices.
         * @param iconResIds The resource IDs of icons.
         * @return This builder.
         */
        public B setIcons(int[] iconResIds) {
            // Icons are matched to labels by index; arrays of different lengths produce padded
            // rows as described in the adapter.
            mArgs.putIntArray(EXTRA_ICONS, iconResIds);
            return (B) this;
        }

        /**
         * Sets a choose as a default.
         * @param checkedItem The id of the default choice.
         * @return This builder.
         */
        public B setCheckedItem(int checkedItem) {
            // Index into the labels; it is also the value reported if the user confirms without
            // tapping a row.
            mArgs.putInt(EXTRA_CHECKED_ITEM, checkedItem);
            return (B) this;
        }

        /**
         * Sets whether the dialog includes confirmation buttons.
         * @param enabled If true, shows confirmation buttons.
         * @return This builder.
         */
        public B setConfirmationEnabled(boolean enabled) {
            // Turning this on also forces radio indicators on, regardless of
            // setIndicatorVisibility.
            mArgs.putBoolean(EXTRA_CONFIRMATION_ENABLED, enabled);
            return (B) this;
        }

        /**
         * Sets whether a radio button shown for each choice.
         * @param visibility If true, shows radio buttons.
         * @return This builder.
         */
        public B setIndicatorVisibility(boolean visibility) {
            mArgs.putBoolean(EXTRA_INDICATOR_VISIBILITY, visibility);
            return (B) this;
        }
    }

    /**
     * A builder to set up a dialog.
     */
    public static class Builder extends BuilderBase<Builder, SingleChoiceDialogFragment> {

        /**
         * Starts to create arguments which need to construct a dialog.
         * @param context The context to construct a dialog.
         */
        public Builder(Context context) {
            super(context, SingleChoiceDialogFragment.class);
        }

        @Override
        public Builder setMessage(int messageResId, String... formatArgs) {
            // The dialog body is taken by the choice list, so message setters are rejected at
            // build time rather than silently ignored.
            throw new UnsupportedOperationException("Currently not supported.");
        }

        @Override
        public Builder setMessage(String message) {
            throw new UnsupportedOperationException("Currently not supported.");
        }

        @Override
        public Builder setMessage(CharSequence message) {
            throw new UnsupportedOperationException("Currently not supported.");
        }

        @Override
        public Builder setOptionalAction(int actionResId) {
            // Rejected as well; onCreateDialog has no slot for an optional action.
            throw new UnsupportedOperationException("Currently not supported.");
        }
    }
}
