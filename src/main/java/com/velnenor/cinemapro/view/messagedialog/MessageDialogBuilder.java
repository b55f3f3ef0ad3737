package com.velnenor.cinemapro.view.messagedialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.cinemapro.CinemaProActivity;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This is the builder class to make {@link AlertDialog}.
 */
public class MessageDialogBuilder {

    /**
     * Name of the assets file read for the software license dialog.
     */
    private static final String NOTICE_FILE_NAME = "NOTICE";

    /**
     * Creates an {@link AlertDialog} instance by given parameter set.
     *
     * @param context The parent context
     * @param request The message dialog request instance.
     * @param onClickPositiveListener The listener for positive button click.
     * @param onClickNegativeListener The listener for negative button click.
     * @param onCancelListener The listener for cancel.
     * @param onDismissListener The listener for dismissing dialog.
     * @param onCheckedChangeListener The listener for checked change event.
     * @return The generated {@link AlertDialog} instance
     */
    public AlertDialog create(Context context, MessageDialogRequest request,
            DialogInterface.OnClickListener onClickPositiveListener,
            DialogInterface.OnClickListener onClickNegativeListener,
            DialogInterface.OnCancelListener onCancelListener,
            DialogInterface.OnDismissListener onDismissListener,
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because setView attaches it to the dialog later.
        View customize_view = inflater.inflate(R.layout.dialog_message_common, null);

        // set title
        if (isValid(request.mDialogId.titleResourceID)) {
            builder.setTitle(request.mDialogId.titleResourceID);
        }

        // set body
        TextView messageText = (TextView) customize_view.findViewById(R.id.message_text);
        // A message resource id wins over every special case below, and -1 means none. Those
        // dialog ids that build text in code must keep it at -1.
        if (isValid(request.mDialogId.messageResourceID)) {
            messageText.setText(request.mDialogId.messageResourceID);
        } else if (request.mDialogId == DialogId.SOFTWARE_LICENSE) {
            messageText.setAutoLinkMask(Linkify.WEB_URLS);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            // An empty string comes back when the file is empty or cannot be opened.
            String softwareList = getSoftwareLicensesFromAssets(context, NOTICE_FILE_NAME);
            messageText.setText(getLinkText(context, softwareList, request.mDialogId));
        } else if (request.mDialogId == DialogId.PERSONAL_DATA) {
            // The two strings are joined with a line break between them.
            messageText.setText(context.getResources().getString(
                    R.string.cinema_rec_device_id_txt)+ "\n" +
                    context.getResources().getString(R.string.cinema_rec_anonymous_analytics_txt));
        } else if (request.mDialogId == DialogId.ACCESSIBILITY) {
            messageText.setAutoLinkMask(Linkify.WEB_URLS);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            String url = context.getResources().getString(
                    R.string.cinema_rec_accessibility_dialog_message_url);
            String link = context.getResources().getString(
                    R.string.cinema_rec_accessibility_dialog_message_txt, url);
            messageText.setText(getLinkText(context, link, request.mDialogId));
            // The value is applied as the top padding of the message.
            int bottomMargin = context.getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_accessibility_dialog_padding_top);
            messageText.setPadding(0, bottomMargin, 0, 0);
        } else if (request.mDialogId == DialogId.MEMORY_RECALL_SETTING_SAVED_SUCCESSFUL) {
            // Placeholders in the string are filled from mOptions in order.
            messageText.setText(context.getResources().getString(
                    R.string.cinema_rec_dialog_mr_saved_txt, request.mOptions));
        } else if (request.mDialogId == DialogId.MEMORY_RECALL_SETTING_LOADED_SUCCESSFUL) {
            messageText.setText(context.getResources().getString(
                    R.string.cinema_rec_dialog_mr_load_txt, request.mOptions));
        } else if (request.mDialogId == DialogId.ERROR_IN_USE_BY_SD_CARD) {
            messageText.setText(context.getResources().getString(
                    R.string.cinema_rec_error_dialog_not_available_txt) + "\n" +
                    context.getResources().getString(R.string.cinema_rec_error_dialog_check_sd_card_txt));
        }

        // set image
        ImageView image = (ImageView) customize_view.findViewById(R.id.image);
        // With -1 no image is set, and the view keeps the visibility the layout gives it.
        if (request.mDialogId.drawableResourceID != -1) {
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(context.getDrawable(request.mDialogId.drawableResourceID));
        }

        // set footer
        TextView footerText = (TextView) customize_view.findViewById(R.id.footer_text);
        // Only the two privacy policy dialogs show the footer link. Every other dialog hides it
        // with GONE so it takes no space.
        if (request.mDialogId == DialogId.ACCEPT_PRIVACY_POLICY
                || request.mDialogId == DialogId.DECLINE_PRIVACY_POLICY) {
            footerText.setMovementMethod(LinkMovementMethod.getInstance());
            footerText.setVisibility(View.VISIBLE);
            String link = context.getResources().getString(R.string.cinema_rec_dialog_user_data_collection_txt);
            footerText.setText(getLinkText(context, link, request.mDialogId));
        }  else {
            footerText.setVisibility(View.GONE);
        }

        CheckBox checkBox = (CheckBox) customize_view.findViewById(R.id.check_box);
        // The checkbox appears only when the dialog id has a setting key, because the listener
        // writes the checked state to that key.
        if (request.mDialogId.checkBoxKey != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }else {
            checkBox.setVisibility(View.GONE);
        }

        if (isValid(request.mDialogId.positiveButtonResourceID)) {
            builder.setPositiveButton(request.mDialogId.positiveButtonResourceID, onClickPositiveListener);
        } else {
            // With no resource id, no positive button is shown.
            builder.setPositiveButton(null, null);
        }
        if (isValid(request.mDialogId.negativeButtonResourceID)) {
            builder.setNegativeButton(request.mDialogId.negativeButtonResourceID, onClickNegativeListener);
        } else {
            builder.setNegativeButton(null, null);
        }

        // The padding depends on the title and checkbox decided above, so this runs after them.
        builder.setView(adjustPadding(context, customize_view, request));
        // Swallows the camera hardware keys while the dialog is showing.
        builder.setOnKeyListener(new KeyEventKiller());
        builder.setOnCancelListener(onCancelListener);
        builder.setOnDismissListener(onDismissListener);

        // setCanceledOnTouchOutside is a Dialog method, so it can only be applied after create().
        // USE_DEFAULT leaves the platform default in place.
        AlertDialog dialog = builder.create();
        if (request.mDialogId.isCancelableOnTouchOutside != Cancelable.USE_DEFAULT) {
            dialog.setCanceledOnTouchOutside(
                    request.mDialogId.isCancelableOnTouchOutside == Cancelable.TRUE);
        }
        return dialog;
    }

    /**
     * This function set the top and bottom padding of Dialog.
     * @param context Current activity.
     * @param customizeView A customized dialog view.
     * @param request The message dialog request instance.
     * @return The dialog view.
     */
    private View adjustPadding(Context context, View customizeView, MessageDialogRequest request) {
        Resources resources = context.getResources();
        // Top and bottom both start at the same vertical padding before the overrides below.
        int topPadding = resources.getDimensionPixelSize(R.dimen.customized_dialog_padding_vertical);
        int bottomPadding = resources.getDimensionPixelSize(R.dimen.customized_dialog_padding_vertical);
        if (request.mDialogId.checkBoxKey != null) {
            // With a checkbox the bottom padding drops to 0.
            bottomPadding = 0;
        }
        // A missing title takes precedence, so SOFTWARE_LICENSE without a title also gets the
        // no-title padding.
        if (!isValid(request.mDialogId.titleResourceID)) {
            topPadding = resources.getDimensionPixelSize(R.dimen.customized_dialog_padding_top_no_title);
        } else if (request.mDialogId == DialogId.SOFTWARE_LICENSE) {
            topPadding = resources.getDimensionPixelSize(R.dimen.scrollable_text_dialog_padding_top);
        }
        customizeView.setPadding(customizeView.getPaddingLeft(), topPadding,
                customizeView.getPaddingRight(), bottomPadding);
        return customizeView;
    }

    /**
     * Gets whether value is valid or not.
     *
     * @param value The target value.
     * @return <code>true</code> if the value is not -1.
     * Otherwise it is <code>false</code>.
     */
    private boolean isValid(int value) {
        // -1 is the marker for an unset resource id throughout DialogId.
        return value != -1;
    }

    /**
     * Reads the given assets file as HTML text, turning web links into anchors.
     *
     * @param context   The context instance which is loaded assets file.
     * @param file_name The name of target file.
     * @return Text which is read from file.
     */
    private String getSoftwareLicensesFromAssets(Context context, String file_name) {
        // sb stays null until the first line, so "<br>" goes only between lines and never before
        // the first one.
        StringBuilder sb = null;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(context.getResources().getAssets().open(file_name)))) {
            String line;

            while ((line = br.readLine()) != null) {
                if (sb == null) {
                    sb = new StringBuilder();
                } else {
                    sb.append("<br>"); // Add line feed
                }

                boolean hasHeadingSpace = line.startsWith(" ");

                if (hasHeadingSpace) {
                    // Every space on the line is turned into &nbsp;, not only the leading ones, so
                    // the HTML keeps the indentation instead of collapsing it.
                    line = line.replaceAll(" ", "&nbsp;");
                }

                // Check if url exists.
                int index = line.trim().indexOf("http://");
                if (index != -1) {
                    String url = line.replaceAll("&nbsp;", " ").trim();
                    line = line.replace("http://", "<a href=\"" + url + "\">http://");
                    line = line + "</a>";
                }

                sb.append(line);
            }
        } catch (IOException e) {
            // An error partway through still returns the lines read before it.
            CamLog.e("Can not load assets file.");
        }

        return sb != null ? sb.toString(): "";
    }

    /**
     * Parses the given text, identifying certain substrings as links.
     * And display the URL and replace other text with custom.
     *
     * @param context    Current activity.
     * @param text       The displayed text.
     * @param dialogId   The dialog type id.
     * @return A spanned instance which added URL and clickable span.
     */
    private SpannableStringBuilder getLinkText(Context context, String text, DialogId dialogId) {
        SpannableStringBuilder strBuilder;
        if (!TextUtils.isEmpty(text)) {
            // Only a SpannableStringBuilder result is rewritten. Any other result falls through to
            // the plain text below.
            final Spanned sp = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
            if (sp instanceof SpannableStringBuilder) {
                strBuilder = (SpannableStringBuilder) sp;
                int end = strBuilder.length();
                URLSpan[] spans = strBuilder.getSpans(0, end, URLSpan.class); //get URLSpans
                if (spans != null && spans.length != 0) {
                    for (Object span : spans) {
                        int spanStart = strBuilder.getSpanStart(span);
                        int spanEnd = strBuilder.getSpanEnd(span);
                        if (span instanceof URLSpan) {
                            final URLSpan s = (URLSpan) span;
                            final String url = s.getURL();
                            // Each URLSpan is swapped for a CustomClickUrlSpan over the same
                            // range, so clicks go through the dialog-aware handler instead of the
                            // default link behaviour.
                            strBuilder.removeSpan(span);
                            strBuilder.setSpan(new CustomClickUrlSpan(context, url, dialogId),
                                    spanStart, spanEnd,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                return strBuilder;
            }
        }
        // Reached for empty text or when parsing gave another Spanned type. The text is returned
        // unparsed and without links.
        return new SpannableStringBuilder(text);
    }

    /**
     * Keyevent handler which is used for disable special key event. When a dialog is created, the
     * parent window can not handle some special key events. ({@link KeyEventTranslator.TranslatedKeyCode#MENU},
     * {@link KeyEventTranslator.TranslatedKeyCode#FOCUS}, {@link KeyEventTranslator.TranslatedKeyCode#RECORDING},
     * {@link KeyEventTranslator.TranslatedKeyCode#GRAB},
     * {@link KeyEventTranslator.TranslatedKeyCode#OFF}).
     */
    protected static class KeyEventKiller implements DialogInterface.OnKeyListener {

        /**
         * Returning true consumes the listed keys. Any other key returns false and gets the
         * dialog's normal handling, such as BACK.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            KeyEventTranslator.TranslatedKeyCode translatedKeyCode =
                    KeyEventTranslator.translateKeyCode(keyCode);

            switch (translatedKeyCode) {
                case MENU:
                case FOCUS:
                case RECORDING:
                case GRAB:
                case OFF:
                case MANUAL_FOCUS_DOWN:
                case MANUAL_FOCUS_UP:
                case ZOOM_DOWN:
                case ZOOM_UP:
                    // Do nothing.
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * The class defines behavior of URL span object.
     */
    private class CustomClickUrlSpan extends ClickableSpan {
        private String mUrl;
        private Context mContext;
        private DialogId mDialogId;

        /**
         * Creates a URL span which will be added to a span string object.
         *
         * @param context  Current activity.
         * @param url      The navigation target when span string is clicked.
         * @param dialogId The dialog type id.
         */
        public CustomClickUrlSpan(Context context, String url, DialogId dialogId) {
            mUrl = url;
            mContext = context;
            mDialogId = dialogId;
        }

        @Override
        public void onClick(View widget) {
            if (mUrl == null) {
                return;
            } else if (mUrl.contains("personal-data")) {
                if (mContext instanceof CinemaProActivity) {
                    CinemaProActivity activity = (CinemaProActivity) mContext;
                    activity.requestDismissDialog(mDialogId);
                    activity.requestShowDialog(DialogId.PERSONAL_DATA);
                }
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mUrl));
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app able to view the URL, the dialog stays open.
                return;
            }

            // The dialog is dismissed only after the viewer has started.
            if (mContext instanceof CinemaProActivity) {
                CinemaProActivity activity = (CinemaProActivity) mContext;
                activity.requestDismissDialog(mDialogId);
            }
        }
    }
}
