package com.velnenor.album.cinema.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.Set;

/**
 * Package related utility class.
 */
public class PackageUtils {

    /**
     * Validate the signatures of the given package.
     *
     * @param context The context.
     * @param packageName The package name to be tested.
     * @param fingerprints The fingerprints of certificates to be compared with.
     * @return {@code true} if passed the validation.<br>
     *         {@code false} if not.
     */
    public static boolean validateSignatures(Context context,
                                             String packageName,
                                             Set<String> fingerprints) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = packageManager.getPackageInfo(packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }

        Signature[] signatures = null;
        if (pi.signingInfo != null) {
            signatures = pi.signingInfo.getApkContentsSigners();
        }
        if (signatures == null) {
            return false;
        }
        // Every SHA-256 hash generated here must use the same text format as the entries in
        // fingerprints, or no signer ever matches.
        HashGenerator hashGenerator = new HashGenerator("sha256");
        // A match with any one current signer is enough. An unknown package, missing signing info
        // or a hashing error all return false.
        for (Signature signature : signatures) {
            String hash;
            try {
                hash = hashGenerator.generateHash(signature.toByteArray());
            } catch (IOException ex) {
                return false;
            }
            if (fingerprints.contains(hash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the activity indicated by the given intent is available.
     *
     * @param context The context.
     * @param intent The intent with the target component or filtering condition.
     *
     * @return {@code true} the activity can be handled.
     *         {@code false} otherwise.
     */
    public static boolean isActivityAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which
        // startActivity requires for implicit intents.
        return context.getPackageManager().resolveActivity(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)) != null;
    }

    /**
     * Get the icon of the activity.
     *
     * @param context The context.
     * @param componentName The activity.
     * @param dimension The dimension of the icon.
     *
     * @return The icon.
     */
    public static Drawable getActivityIcon(Context context, ComponentName componentName,
            int dimension) {
        // Returns null when the component is unknown. Otherwise the icon is converted by
        // ThumbnailUtils using the given dimension.
        PackageManager packageManager = context.getPackageManager();
        Drawable drawable;
        try {
            drawable = packageManager.getActivityIcon(componentName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (drawable != null) {
            drawable = ThumbnailUtils.toBitmapDrawable(context, drawable, dimension);
        }
        return drawable;
    }
}
