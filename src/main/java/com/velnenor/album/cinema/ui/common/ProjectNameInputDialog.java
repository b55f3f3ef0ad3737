/*
 * Shows an AlertDialog with a single text field where the user types a project name, checks every
 * edit, and hands the accepted name back to the caller as the EXTRA_RESULT Intent extra. Builder
 * stores the options in the argument bundle, and onCreate copies them into fields. onCreateDialog
 * builds the view and registers an OnShowListener that fills in the default name and then attaches
 * the TextWatcher. The watcher runs getInputError, which rejects a leading dot, forbidden
 * characters and names whose project path already exists on the selected storage, and enables or
 * disables the positive button. onClick and onCancel report mResult through setResult and then
 * finish.
 */
package com.velnenor.album.cinema.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.BaseDialogFragment;
import com.velnenor.album.cinema.common.os.Bundles;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**项目名称输入对话框*/
public class ProjectNameInputDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Any occurrence of one of these characters, at any position, makes the name invalid.
     */
    private final char[] INVALID_CHAR_LIST = { '\\', '/', ':', ',', ';', '*', '?', '"', '<', '>', '|', '\n', '\r' };

    /**
     * Rejected only at the first position: ".proj" fails while "my.proj" passes.
     */
    private static final char INVALID_FIRST_CHAR = '.';

    public static final String EXTRA_RESULT = EXTRA + "RESULT";

    private static final String EXTRA_TITLE_RES = EXTRA + "TITLE_RES";

    private static final String EXTRA_DEFAULT_PROJECT_NAME = EXTRA + "DEFAULT_PROJECT_NAME";

    private static final String EXTRA_MESSAGE_RES = EXTRA + "MESSAGE_RES";

    private static final String EXTRA_AFFIRMATIVE_ACTION = EXTRA + "AFFIRMATIVE_ACTION";

    private static final String EXTRA_DISMISSIVE_ACTION = EXTRA + "DISMISSIVE_ACTION";

    /**
     * Builder.setStorageType and onCreate both use this constant, so the stored and read keys
     * always match.
     */
    public static final String EXTRA_STORAGE_TYPE = EXTRA + ".STORAGE_TYPE";

    /**
     * Saved-state key, separate from the argument keys, that keeps mIsClearedByUser across
     * recreation.
     */
    private static final String KEY_IS_CLEARED_BY_USER = "IS_CLEARED_BY_USER";

    /**
     * Overwritten only by input that passed getInputError, so it holds the most recent valid name,
     * or "" if none was ever accepted.
     */
    private String mResult = "";

    protected String mTitle;

    private CharSequence mMessage;

    protected int mAffirmativeAction;

    protected int mDismissiveAction;

    private String mDefaultProjectName = "";

    private StorageType mStorageType;

    private EditText mEditText;

    /**
     * True when the last edit left the field empty. After recreation it makes onCreate use "" as
     * the default, so a field the user cleared is not refilled.
     */
    private boolean mIsClearedByUser = false;

    public static Builder create(Context context) {
        return new Builder(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        Bundle args = getArguments();

        // mTitle is still null on first creation, so a title appears only when the arguments carry
        // a nonzero title resource.
        mTitle = getTitle(activity, args, mTitle);
        mMessage = getMessage(activity, args, "");
        mAffirmativeAction = Bundles.getInt(args, EXTRA_AFFIRMATIVE_ACTION, android.R.string.ok);
        mDismissiveAction = Bundles.getInt(args, EXTRA_DISMISSIVE_ACTION, android.R.string.cancel);
        mIsClearedByUser = Bundles.getBoolean(savedInstanceState, KEY_IS_CLEARED_BY_USER, false);
        // A field the user cleared before recreation stays empty instead of getting the builder's
        // default name back.
        mDefaultProjectName = mIsClearedByUser ? "" : Bundles.getString(args, EXTRA_DEFAULT_PROJECT_NAME, "");
        // The storage type controls where getInputError looks for an existing project with the
        // same name.
        mStorageType = Bundles.getSerializable(args, EXTRA_STORAGE_TYPE, StorageType.class, StorageType.INTERNAL);

        // An empty title selects STYLE_NO_TITLE, so no empty title area is reserved.
        setStyle(TextUtils.isEmpty(mTitle) ? STYLE_NO_TITLE : STYLE_NORMAL, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has shown the dialog, so its positive button exists here. Text restored
        // after recreation is checked again so that the error and the disabled button come back
        // with it.
        if (!TextUtils.isEmpty(mEditText.getText())) {
            String inputError = getInputError(mEditText.getText().toString());
            if (inputError != null) {
                notifyError(inputError);
                updateEnableButton(false, ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            }
        }
        hideSystemUi();

        // Focus goes to the field so the user can type at once.
        mEditText.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_CLEARED_BY_USER, mIsClearedByUser);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }

        // A resource id of 0 leaves the button out. Without builder values, onCreate sets these to
        // the platform OK and Cancel strings.
        if (mAffirmativeAction != 0) {
            builder.setPositiveButton(mAffirmativeAction, this);
        }
        if (mDismissiveAction != 0) {
            builder.setNegativeButton(mDismissiveAction, this);
        }

        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_project_name_input, null);

        TextView messageTextView = view.findViewById(R.id.txt_message);
        messageTextView.setText(mMessage);
        if (getActivity() != null) {
            // The message is hidden in landscape and shown in portrait.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                messageTextView.setVisibility(View.GONE);
            }
            else {
                messageTextView.setVisibility(View.VISIBLE);
            }
        }

        mEditText = view.findViewById(R.id.edit);
        if (getActivity() != null) {
            // When the current density is above the device's stable density, no IME flags are set.
            // Otherwise the keyboard is kept from opening its fullscreen extract area.
            if (getActivity().getResources().getConfiguration().densityDpi > DisplayMetrics.DENSITY_DEVICE_STABLE) {
                mEditText.setImeOptions(EditorInfo.IME_NULL);
            }
            else {
                // 拡張領域表示を抑制するImeOptions対応
                mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            }
        }

        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String input = s.toString();
                // 入力バーをクリアした場合、エラーを消す
                if (input.length() <= 0) {
                    // An empty field shows no error, but the positive button is disabled. The
                    // clear is also recorded so that a recreated dialog starts empty.
                    mIsClearedByUser = true;
                    notifyError(null);
                    // Finishボタンの活性化を制御する
                    updateEnableButton(false, ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
                    return;
                }
                mIsClearedByUser = false;

                // A null error message enables the positive button; any message disables it and is
                // shown on the field.
                String inputError = getInputError(input);
                notifyError(inputError);
                // Finishボタンの活性化を制御する
                updateEnableButton(TextUtils.isEmpty(inputError), ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
                if (inputError != null) {
                    return;
                }

                // Reached only for valid, non-empty input.
                mResult = input;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The default name is written only into an empty field; text restored by the
                // framework is kept and only checked.
                if (TextUtils.isEmpty(mEditText.getText())) {
                    mEditText.setText(mDefaultProjectName);
                    mEditText.selectAll();

                    // A default of "" or an invalid default disables the positive button. No error
                    // text is set here, and mResult stays "".
                    if (getInputError(mDefaultProjectName) == null && !TextUtils.isEmpty(mDefaultProjectName)) {
                        mResult = mEditText.getText().toString();
                    }
                    else {
                        updateEnableButton(false, ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
                    }

                }
                else {
                    String name = mEditText.getText().toString();
                    if (getInputError(name) == null) {
                        mResult = name;
                    }
                }

                // The watcher is attached only after the default is set. Otherwise setText("")
                // would fire onTextChanged and wrongly set mIsClearedByUser.
                mEditText.addTextChangedListener(textWatcher);
            }
        });

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports RESULT_OK; every other button reports RESULT_CANCELED.
        // Both results carry the current mResult.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                setResult(Activity.RESULT_OK, getResult());
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
            default:
                setResult(Activity.RESULT_CANCELED, getResult());
                break;
        }

        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Outside taps are disabled in onCreateDialog, so this runs for other cancels such as the
        // back key. It reports the same way as the negative button.
        setResult(Activity.RESULT_CANCELED, getResult());
        finish();
    }

    /**
     * Return the title.
     */
    private static String getTitle(Context context, Bundle args, String defaultTitle) {
        // Falls back to defaultTitle when there are no arguments or the title resource is 0.
        if (args == null) {
            return defaultTitle;
        }
        if (args.containsKey(EXTRA_TITLE_RES)) {
            int res = args.getInt(EXTRA_TITLE_RES);
            if (res != 0) {
                return context.getString(res);
            }
        }
        return defaultTitle;
    }

    /**
     * Same lookup as getTitle, but reads the message resource key.
     */
    private static CharSequence getMessage(Context context, Bundle args, String defaultMessage) {
        if (args == null) {
            return defaultMessage;
        }
        if (args.containsKey(EXTRA_MESSAGE_RES)) {
            int res = args.getInt(EXTRA_MESSAGE_RES);
            if (res != 0) {
                return context.getString(res);
            }
        }
        return defaultMessage;
    }

    private Intent getResult() {
        // The extra is always present. It is "" when no valid name was entered.
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT, mResult);
        return result;
    }

    /**
     * validate the input
     */
    private String getInputError(String input) {
        // indexOf returns 0 only when the first character is the dot. Empty input gives -1 and
        // passes this check.
        if (input.indexOf(INVALID_FIRST_CHAR) == 0) {
            return getString(R.string.cine_arch_error_message_invalid_initial_character_txt);
        }

        if (isInvalidChar(input)) {
            return getString(R.string.cine_arch_error_message_invalid_character_txt);
        }

        // The name is mapped to its project path and looked up on mStorageType. Because this runs
        // on every keystroke, each edit costs one existence check.
        String projectRelativePath = ProjectPathUtils.getProjectRelativePath(input);
        if (FileUtils.exists(getContext(), mStorageType, projectRelativePath)) {
            return getString(R.string.cine_arch_error_message_duplicate_name_txt);
        }

        return null;
    }

    /**
     * contains an invalid character
     */
    private boolean isInvalidChar(String input) {
        for (char c : INVALID_CHAR_LIST) {
            if (input.indexOf(c) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * notify error
     */
    private void notifyError(String error) {
        mEditText.setError(error);
    }

    /**
     * Enable or disable the button
     */
    private void updateEnableButton(boolean enable, Button button) {
        button.setEnabled(enable);
    }

    /**
     * Hide the status bar while it is visible.
     */
    private void hideSystemUi() {
        // Nothing is done while the fragment has no context or no dialog.
        if (getContext() == null || getDialog() == null) {
            return;
        }

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The status bar is hidden only when the current window metrics report it as visible. A
        // swipe can then reveal it briefly.
        boolean isStatusBarVisible = windowManager.getCurrentWindowMetrics().getWindowInsets().isVisible(WindowInsets.Type.statusBars());

        if (isStatusBarVisible) {
            WindowInsetsController wic = getDialog().getWindow().getDecorView().getWindowInsetsController();
            if (wic != null) {
                wic.hide(WindowInsets.Type.statusBars());
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Each setter writes into mArgs under the same keys that onCreate reads back.
     */
    public static class Builder extends BaseDialogFragment.BuilderBase<Builder, ProjectNameInputDialog> {

        public Builder(Context context) {
            super(context, ProjectNameInputDialog.class);
        }

        /**
         * Set the title for the dialog.
         */
        public Builder setTitle(int titleRes) {
            mArgs.putInt(EXTRA_TITLE_RES, titleRes);
            return this;
        }

        public Builder setMessage(int messageRes) {
            mArgs.putInt(EXTRA_MESSAGE_RES, messageRes);
            return this;
        }

        /**
         * An invalid default is still shown, but with the positive button disabled.
         */
        public Builder setDefaultProjectName(String defaultProjectName) {
            mArgs.putString(EXTRA_DEFAULT_PROJECT_NAME, defaultProjectName);
            return this;
        }

        /**
         * Set the action button for the dialog.
         */
        public Builder setAffirmativeAction(int affirmativeActionRes) {
            mArgs.putInt(EXTRA_AFFIRMATIVE_ACTION, affirmativeActionRes);
            return this;
        }

        /**
         * Set the action button for the dialog.
         */
        public Builder setDismissiveAction(int dismissiveActionRes) {
            mArgs.putInt(EXTRA_DISMISSIVE_ACTION, dismissiveActionRes);
            return this;
        }

        /**
         * Without this call, onCreate uses StorageType.INTERNAL.
         */
        public Builder setStorageType(StorageType storageType) {
            mArgs.putSerializable(EXTRA_STORAGE_TYPE, storageType);
            return this;
        }
    }

}
