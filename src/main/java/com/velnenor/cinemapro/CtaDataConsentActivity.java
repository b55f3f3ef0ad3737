/*
 * Runs a chain of modal consent dialogs. It starts with a permissions list, moves to a
 * privacy-policy text whose links are rewritten so that a personal-data link opens a third dialog
 * in the app, and then returns to the policy. Each step rebuilds the single AlertDialog held in
 * mDialog through showConsentDialog, and button listeners keyed by DialogId choose the next step.
 * Accepting or declining the policy stores the choice together with KEY_REQUEST_CTA_PERMISSION and
 * relaunches CinemaProFirstBootActivity. Quitting the permissions dialog just finishes the
 * activity.
 */
package com.velnenor.cinemapro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator;
import com.velnenor.cinemapro.research.idd.IddUtil;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;

/**
 * Activity to confirm CTA data collection policy.
 */
public class CtaDataConsentActivity extends AppCompatActivity {

    /**
     * The object for storing dialog parameters.
     */
    private enum DialogId {
        /**
         * Continue leads to the privacy policy; quit finishes the activity without saving
         * anything.
         */
        CTA_PERMISSIONS(R.string.cinema_rec_dialog_title_permissions_txt,
                R.string.cinema_rec_button_continue_txt,
                R.string.cinema_rec_button_quit_txt,
                false),

        /**
         * Accept and decline both complete setup, with isAllowed true or false.
         */
        CTA_PRIVACY_POLICY(R.string.cinema_rec_dialog_title_privacy_policy_txt,
                R.string.cinema_rec_button_accept_txt,
                R.string.cinema_rec_button_decline_txt,
                false),

        /**
         * A negative id of -1 means no negative button. OK leads back to the privacy-policy
         * dialog.
         */
        CTA_PERSONAL_DATA(R.string.cinema_rec_personal_data_txt,
                R.string.cinema_rec_dialog_button_ok_txt,
                -1,
                false);

        /**
         * A value of -1 in any of these resource fields makes showConsentDialog skip that title or
         * button.
         */
        final int titleResourceID;

        final int positiveButtonResourceID;

        final int negativeButtonResourceID;

        /**
         * False for every entry, so back and outside touches cannot dismiss a dialog; only its
         * buttons move the flow on.
         */
        final boolean isCancelable;

        DialogId(int titleResourceID,
                 int positiveButtonResourceID,
                 int negativeButtonResourceID,
                 boolean isCancelable) {
            this.titleResourceID = titleResourceID;
            this.positiveButtonResourceID = positiveButtonResourceID;
            this.negativeButtonResourceID = negativeButtonResourceID;
            this.isCancelable = isCancelable;
        }
    }

    /**
     * AlertDialog instance.
     */
    private AlertDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cta_data_consent);

        // The chain always starts with the permissions list.
        showConsentDialog(DialogId.CTA_PERMISSIONS);
    }

    @Override
    protected void onResume() {
        // Full screen is reapplied on each resume, through both the legacy UI flags and the window
        // flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still on screen so that its window does not outlive the activity.
        dismissDialog();
    }

    /**
     * Show consent dialogs.
     *
     * @param id Determine the id of the dialog
     */
    private void showConsentDialog(DialogId id) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CtaDataConsentActivity.this);
        // Inflated without a parent because the dialog becomes its host through setView.
        ViewGroup dialogContent = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.cta_permission_dialog, null);
        TextView headerView = (TextView) dialogContent.findViewById(R.id.alert_dialog_header_txt);
        ListView listView = (ListView) dialogContent.findViewById(R.id.permission_list);
        // The permission list is hidden by default and shown only for the permissions step.
        listView.setVisibility(View.GONE);
        if (id == DialogId.CTA_PERMISSIONS) {
            headerView.setText(R.string.cinema_rec_runtime_permission_dialog_message1_txt);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new PermissionAdapter());
        } else if (id == DialogId.CTA_PRIVACY_POLICY) {
            // The policy text is HTML. Its links become custom spans, and LinkMovementMethod makes
            // them respond to taps.
            headerView.setText(getLinkText(getString(
                    R.string.cinema_rec_dialog_user_data_collection_txt)));
            headerView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (id == DialogId.CTA_PERSONAL_DATA) {
            // The two strings are shown as two lines.
            headerView.setText(getString(R.string.cinema_rec_device_id_txt)
                    + "\n" + getString(R.string.cinema_rec_anonymous_analytics_txt));
        }
        alertDialogBuilder.setView(dialogContent);
        if (id.titleResourceID != -1) {
            alertDialogBuilder.setTitle(id.titleResourceID);
        }
        if (id.positiveButtonResourceID != -1) {
            alertDialogBuilder.setPositiveButton(id.positiveButtonResourceID,
                    new OnClickPositiveListener(id));
        }
        if (id.negativeButtonResourceID != -1) {
            alertDialogBuilder.setNegativeButton(id.negativeButtonResourceID,
                    new OnClickNegativeListener(id));
        }
        alertDialogBuilder.setCancelable(id.isCancelable);
        // Any showing dialog is dismissed before mDialog is replaced, so at most one consent
        // dialog is visible.
        dismissDialog();
        mDialog = alertDialogBuilder.create();
        // Swallows camera hardware keys after KeyEventTranslator maps them. Any other key returns
        // false and gets default handling.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                KeyEventTranslator.TranslatedKeyCode keyHandle =
                        KeyEventTranslator.translateKeyCode(keyCode);

                switch (keyHandle) {
                    case MENU:
                    case FOCUS:
                    case RECORDING:
                    case GRAB:
                    case OFF:
                    case MANUAL_FOCUS_DOWN:
                    case MANUAL_FOCUS_UP:
                    case ZOOM_DOWN:
                    case ZOOM_UP:
                        return true;
                    default:
                        return false;
                }
            }
        });
        // The flags are set on the dialog window before show, so the dialog also draws full
        // screen.
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.show();
    }

    /**
     * The reference is cleared only when the dialog is showing. A hidden dialog stays referenced
     * until showConsentDialog overwrites it.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }

    /**
     * Both outcomes mark the CTA step as done, so the relaunched first-boot activity no longer
     * redirects here; isAllowed records acceptance and is passed to IddUtil.setIddEnabled.
     */
    private void setupCompleted(boolean isAllowed) {
        IddUtil.setIddEnabled(isAllowed);
        CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY,
                isAllowed);
        CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_REQUEST_CTA_PERMISSION, true);
        CinemaSettings.getInstance().apply();
        dismissDialog();
        Intent intent = new Intent(this, CinemaProFirstBootActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Replace the URL links of the given HTML text with custom clickable spans.
     *
     * @param text HTML text.
     * @return The text with custom clickable links.
     */
    private SpannableStringBuilder getLinkText(String text) {
        // Empty text has no links to rewrite and is wrapped as it is.
        if (TextUtils.isEmpty(text)) {
            return new SpannableStringBuilder(text);
        }

        Spanned spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);

        // If parsing yields another Spanned type, the raw input string is returned instead, with
        // no clickable links.
        if (!(spanned instanceof SpannableStringBuilder)) {
            return new SpannableStringBuilder(text);
        }
        SpannableStringBuilder strBuilder = (SpannableStringBuilder) spanned;

        // Collects every link span over the whole parsed text.
        URLSpan[] spans = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
        if ((spans == null) || (spans.length == 0)) {
            return strBuilder;
        }

        // Each link keeps its text range. For example, a link over characters 10 to 24 is removed
        // and a CustomClickUrlSpan is set on 10 to 24 with the same URL.
        for (Object span : spans) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            if (span instanceof URLSpan) {
                String url = ((URLSpan) span).getURL();
                strBuilder.removeSpan(span);
                strBuilder.setSpan(new CustomClickUrlSpan(url), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return strBuilder;
    }

    /**
     * Holds the link target so that a tap can be routed inside the app instead of always opening a
     * viewer.
     */
    private class CustomClickUrlSpan extends ClickableSpan {
        private String mUrl = null;

        public CustomClickUrlSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            if (mUrl == null) {
                return;
            }
            // Any URL containing the substring opens the in-app personal-data dialog, which
            // replaces the policy dialog.
            if (mUrl.contains("personal-data")) {
                showConsentDialog(DialogId.CTA_PERSONAL_DATA);
            } else {
                // Other URLs go to an external viewer. With no handler the exception is swallowed
                // and the tap does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Prevent crash when URL scheme can't be resolved
                }
            }
        }
    }

    /**
     * Class that manages dialog processing.
     */
    private class OnClickPositiveListener implements DialogInterface.OnClickListener {

        private DialogId mDialogId;

        public OnClickPositiveListener(DialogId id) {
            mDialogId = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The personal-data and permissions dialogs both go forward to the privacy policy.
            switch (mDialogId) {
                case CTA_PERSONAL_DATA:
                case CTA_PERMISSIONS:
                    showConsentDialog(DialogId.CTA_PRIVACY_POLICY);
                    break;

                case CTA_PRIVACY_POLICY:
                    setupCompleted(true);
                    break;
            }
        }
    }

    /**
     * Class that manages dialog processing.
     */
    private class OnClickNegativeListener implements DialogInterface.OnClickListener {

        private DialogId mDialogId;

        public OnClickNegativeListener(DialogId id) {
            mDialogId = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // CTA_PERSONAL_DATA has no negative button, so it needs no case here.
            switch (mDialogId) {
                case CTA_PERMISSIONS:
                    finish();
                    break;

                case CTA_PRIVACY_POLICY:
                    setupCompleted(false);
                    break;
            }
        }
    }

    /**
     * List of CTA permission items.
     */
    private enum PermissionGroup {
        /**
         * Declaration order sets the order of the rows in the list. The media entries reuse the
         * camera and microphone description strings.
         */
        CAMERA(Manifest.permission_group.CAMERA,
                R.string.cinema_rec_runtime_permission_rationale_camera_txt),
        READ_IMAGES_VIDEOS(Manifest.permission_group.READ_MEDIA_VISUAL,
                R.string.cinema_rec_runtime_permission_rationale_camera_txt),
        MIC(Manifest.permission_group.MICROPHONE,
                R.string.cinema_rec_runtime_permission_rationale_microphone_txt),
        READ_AUDIO_SOUND(Manifest.permission_group.READ_MEDIA_AURAL,
                R.string.cinema_rec_runtime_permission_rationale_microphone_txt),
        STORAGE(Manifest.permission_group.STORAGE,
                R.string.cinema_rec_runtime_permission_rationale_storage_long_cta_txt);

        String mPermissionName = null;

        int mPermissionDescriptionId = -1;

        private PermissionGroup(String name, int id) {
            mPermissionName = name;
            mPermissionDescriptionId = id;
        }

        /**
         * Get permission group label.
         *
         * @param context Context used to resolve the label.
         * @return Permission group label.
         */
        private String getPermissionGroupLabel(Context context) {
            if (CamLog.VERBOSE) {
                CamLog.d("getPermissionGroupLabel() start");
            }

            String permissionGroupLabel = "";

            // The two media groups use labels from app strings. The others are looked up through
            // PackageManager, and the result stays empty when the group is unknown or has no
            // label.
            if (this == READ_IMAGES_VIDEOS) {
                permissionGroupLabel = context.getString(
                        R.string.cinema_rec_runtime_permission_title_read_images_videos_txt);
            } else if (this == READ_AUDIO_SOUND) {
                permissionGroupLabel = context.getString(
                        R.string.cinema_rec_runtime_permission_title_read_audio_sound_txt);
            } else {
                try {
                    PermissionGroupInfo permissionGroupInfo = context.getPackageManager().
                            getPermissionGroupInfo(mPermissionName, PackageManager.GET_META_DATA);

                    if (permissionGroupInfo != null) {
                        CharSequence label = permissionGroupInfo.loadLabel(
                                context.getPackageManager());

                        if (!TextUtils.isEmpty(label)) {
                            permissionGroupLabel = label.toString();
                            if (CamLog.VERBOSE) {
                                CamLog.d("getPermissionGroupLabel " + "label :"
                                        + mPermissionName);
                            }

                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup is only logged and leaves the label empty.
                    CamLog.e("getPermissionGroupLabel(): " + e);
                }
            }

            if (CamLog.VERBOSE) {
                CamLog.d("getPermissionGroupLabel() end");
            }

            return permissionGroupLabel;
        }
    }

    /**
     * The specific implementation of an adapter.
     */
    private static class PermissionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per PermissionGroup constant.
            return PermissionGroup.values().length;
        }

        @Override
        public Object getItem(int position) {
            return PermissionGroup.values()[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0. The rows are disabled, so ids are never used for selection.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and fully rebound below.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_permission, null);
            }

            PermissionGroup data = (PermissionGroup) getItem(position);
            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            TextView descriptionView = (TextView) convertView.findViewById(R.id.description);
            // The label is resolved again on every bind.
            nameView.setText(data.getPermissionGroupLabel(parent.getContext()));
            descriptionView.setText(data.mPermissionDescriptionId);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows make the list read-only, so taps select nothing.
            return false;
        }
    }
}
