/*
 * Chooses which ContentResolverWrapper implementation to create: on the first call it checks
 * whether the Genie database package is installed and caches the answer in a static field, then
 * every call returns a new wrapper built on the given context.
 */
package com.sonyericsson.mediaproxy.content.factory;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;
import com.sonyericsson.mediaproxy.content.genie.GenieContentResolverWrapper;
import com.sonyericsson.mediaproxy.content.mediastore.MediaStoreContentResolverWrapper;

/**
 * ContentResolverWrapper factory class.
 */
public class ContentResolverWrapperFactory {

    private static final String GENIE_PACKAGE_NAME = "com.sony.walkman.database.media";

    private static final int DB_UNKNOWN = -1;
    private static final int DB_MEDIASTORE = 0;
    private static final int DB_GENIE = 1;

    /**
     * Stays DB_UNKNOWN until the first call; once set it is never re-checked, so a package
     * installed or removed later does not change the choice for this process.
     */
    private static int sDbImpl = DB_UNKNOWN;

    private static void init(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException when the package is absent, which selects MediaStore
            // instead.
            pm.getApplicationInfo(GENIE_PACKAGE_NAME, 0);
            sDbImpl = DB_GENIE;
        } catch (PackageManager.NameNotFoundException e) {
            sDbImpl = DB_MEDIASTORE;
        }
    }

    /**
     * Gets a ContentResolverWrapper by the given context.
     *
     * @param context The specified context
     * @return The decided ContentResolverWrapper implementation
     */
    public static ContentResolverWrapper getContentResolverWrapper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("null context is not allowed");
        }

        if (sDbImpl == DB_UNKNOWN) {
            init(context);
        }

        if (sDbImpl == DB_MEDIASTORE) {
            return new MediaStoreContentResolverWrapper(context);
        } else {
            return new GenieContentResolverWrapper(context);
        }
    }

    private ContentResolverWrapperFactory() {
        // NOP
    }
}
