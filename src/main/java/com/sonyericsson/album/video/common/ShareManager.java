package com.sonyericsson.album.video.common;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PathPermission;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.video.R;

/**
 * Manager class for controlling sharing contents.
 */
public final class ShareManager {

    private static final String TYPE_VIDEO = "video/*";

    private static final String TYPE_TEXT = "text/plain";

    /**
     * Start activity for sharing.
     *
     * @param context Context should not be null.
     * @param uri Uri should not be null.
     * @param type type of content (when null, MIME typer from content resolver used)
     * @param fileType file extension of the content
     * @throws IllegalArgumentException if applied null context or uri.
     */
    public static void startShare(Context context, Uri uri, String type, String fileType) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException("Context, Uri should not be null.");
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        String getType = type;
        if (TextUtils.isEmpty(getType)) {
            ContentResolver resolver = context.getContentResolver();
            getType = resolver.getType(uri);
        }
        shareIntent.setType(TextUtils.isEmpty(getType) ? TYPE_VIDEO : getType);
        // Lets the receiving app read the Uri without holding its own permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //show intent chooser
        if (IddCinemaHelper.getContentTypes(fileType) != null) {
            if (startCinemaShareAction(context, shareIntent, fileType)) {
                return;
            }
        }
        context.startActivity(Intent.createChooser(shareIntent, context.getText(R.string.share)));
        IddCinemaHelper.trackShareEventIfNeeded(fileType, null);
    }

    /**
     * Check sharable of Uri. ContentProvider which has no permission, return false.  Otherwise
     * return true even if there is no ContentProvider that correspond to Uri.
     *
     * @param context Context should not be null
     * @param uri Uri should not be null.
     * @return false if ContentProvider without permission, otherwise true.
     * @throws IllegalArgumentException if applied null context or uri.
     */
    public static boolean isUriSharable(Context context, Uri uri) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException("Context, Uri should not be null.");
        }

        // Only content Uris are checked. Other schemes, and authorities that resolve to no
        // provider, count as sharable.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {

            String authority = uri.getAuthority();
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority,
                                                PackageManager.ComponentInfoFlags.of(0));

            if (info != null) {
                return hasPermissionForProvider(context, info, uri);
            }
        }

        return true;
    }

    private static boolean hasPermissionForProvider(Context context, ProviderInfo info, Uri uri) {

        // A provider without path permissions passes. Every path permission matching the Uri must
        // grant read access, and the first denial returns false.
        if (info.pathPermissions != null) {
            for (PathPermission pathPermission : info.pathPermissions) {
                if (pathPermission.match(uri.getPath())
                        && pathPermission.getReadPermission() != null) {
                    int checkPermission = context.checkCallingOrSelfPermission(
                            pathPermission.getReadPermission());
                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                        Logger.w(" checkCallingUriPermission denyed : "
                                + pathPermission.getReadPermission());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean startCinemaShareAction(Context context, Intent shareIntent,
            String fileType) {
        Intent callbackIntent = new Intent(context, ChosenShareComponentReceiver.class);
        callbackIntent.setAction("com.sonyericsson.album.video.intent.action.CHOOSE_SHARE_COMPONENT");
        callbackIntent.putExtra("share_content_path_extra", fileType);

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
        // extras with the latest file type. FLAG_MUTABLE lets the chooser add the chosen target.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ChosenShareComponentReceiver.REQUEST_SEND_CHOSEN_COMPONENT, callbackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (pendingIntent != null) {
            context.startActivity(Intent.createChooser(shareIntent, context.getText(R.string.share),
                    pendingIntent.getIntentSender()));
            return true;
        }
        return false;
    }

}
