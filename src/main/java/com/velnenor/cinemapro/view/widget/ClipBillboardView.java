package com.velnenor.cinemapro.view.widget;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.cameracommon.utility.PermissionsUtil;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectDataStore;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A view that provides the first 5 thumbnails of the latest screen grabs and
 * videos. Puts overlays like screen grab and flag to the corresponding
 * thumbnail. Clicking on an item starts the Playback with the current set of
 * clips of the same mime type as play list.
 */
public class ClipBillboardView extends LinearLayout {

    /**
     * The URI used for querying all videos and screen grabs.
     */
    private static final Uri URI = MediaStore.Files.getContentUri("external");

    /**
     * The projection used for media query.
     */
    private static final String[] PROJECTION = new String[] {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.RELATIVE_PATH,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.ORIENTATION,};


    /**
     * The query selection is one video mime and media type and the image mime
     * and media type of screen grabs.
     */
    private static final String SELECTION = "("
            + MediaStore.Files.FileColumns.MIME_TYPE + "='"
            + "video/mp4" + "'" + " AND "
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO+ " AND "
            + MediaStore.Files.FileColumns.VOLUME_NAME + "=?" + " AND "
            + MediaStore.Files.FileColumns.RELATIVE_PATH + "=?" + " AND "
            + MediaStore.Files.FileColumns.DISPLAY_NAME + " REGEXP ? )"
            + " OR ("
            + MediaStore.Files.FileColumns.MIME_TYPE + "='"
            + "image/jpeg" + "'" + " AND "
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND "
            + MediaStore.Files.FileColumns.VOLUME_NAME + "=?" + " AND "
            + MediaStore.Files.FileColumns.RELATIVE_PATH + "=?" + " AND "
            + MediaStore.Files.FileColumns.DISPLAY_NAME + " REGEXP ? )";

    /**
     * The query selection only for videos.
     */
    private static final String VIDEO_SELECTION = "("
            + MediaStore.Files.FileColumns.MIME_TYPE + "='"
            + "video/mp4" + "'" + " AND "
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO+ " AND "
            + MediaStore.Files.FileColumns.VOLUME_NAME + "=?" + " AND "
            + MediaStore.Files.FileColumns.RELATIVE_PATH + "=?" + " AND "
            + MediaStore.Files.FileColumns.DISPLAY_NAME + " REGEXP ? )";

    /**
     * The query selection only for images.
     */
    private static final String IMAGE_SELECTION = "("
            + MediaStore.Files.FileColumns.MIME_TYPE + "='"
            + "image/jpeg" + "'" + " AND "
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND "
            + MediaStore.Files.FileColumns.VOLUME_NAME + "=?" + " AND "
            + MediaStore.Files.FileColumns.RELATIVE_PATH + "=?" + " AND "
            + MediaStore.Files.FileColumns.DISPLAY_NAME + " REGEXP ? )";

    /**
     * The query sort order: newest media first.
     */
    public static final String ORDER =  "IFNULL(" + MediaStore.MediaColumns.DATE_TAKEN + "," + MediaStore.MediaColumns.DATE_MODIFIED + "*1000) DESC ";



    /**
     * Interface for receiving thumbnail item click events.
     */
    public interface BillboardClickListener {

        /**
         * Invoked when the user clicks on a clip and opens it for playback.
         *  @param uri The URI of the clip. Could be of a video or image.
         * @param uris List of the URI that can be played. Used to create some
         *            sort of playlist. Containing only videos or images
         * @param filterPlaylistProjectName the project to filter the playlist for.
         * @param storageType the storage type of the project.
         * @param mimeType the mimetype of the uris.
         */
        void onClipClick(Uri uri, ArrayList<Uri> uris, String filterPlaylistProjectName, StorageType storageType, String mimeType);

        /**
         * Invoked when the user clicks on the {@code all_clips} text view.
         *
         * @param filterPlaylistProjectName the project to filter the playlist for.
         * @param storageType the storage type of the project.
         */
        void onAllClipsClick(String filterPlaylistProjectName, StorageType storageType);
    }

    /**
     * The maximum number of views we want to show for latest thumbnails.
     */
    private static final int MAX_NUMBER_OF_VIEWS = 5;

    /**
     * The mandatory permissions approved at startup.
     */
    private final String[] MANDATORY_PERMISSIONS;

    /**
     * The click listener for handling thumbnail item click events.
     */
    private BillboardClickListener mBillboardClickListener;

    /**
     * The thumbnail container where we inflate our thumbnails.
     */
    private LinearLayout mThumbnailContainer;

    /**
     * The view to jump to the gallery page.
     */
    private TextView mAllClips;

    /**
     * Current storage type of project.
     */
    private StorageType mStorageType;

    /**
     * Project name of project.
     */
    private String mProjectName;

    /**
     * The loader for clip lists and thumbnails.
     */
    private ExecutorService mBillboardLoadExecutor;

    /**
     * The loader for additional content metadata.
     */
    private ExecutorService mContentMetadataLoadExecutor;

    /**
     * A list of all URIs we put into this view.
     */
    private final List<UriData> mUriDataList = new ArrayList<>();

    /**
     * The thumbnail cache, used to not load a thumbnail twice.
     */
    private final LruCache<String, Bitmap> mThumbnails =
            new LruCache<>(MAX_NUMBER_OF_VIEWS);

    /**
     * Constructor
     *
     * @param context The context
     */
    public ClipBillboardView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attributes
     */
    public ClipBillboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attributes
     * @param defStyleAttr The default style
     */
    public ClipBillboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attributes
     * @param defStyleAttr The default style
     * @param defStyleRes The default style resource
     */
    public ClipBillboardView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        MANDATORY_PERMISSIONS = getStartupPermissions();
        initView(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both this and onAttachedToWindow call initialize. Its null checks mean each executor is
        // created only once.
        initialize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initialize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void setClickable(boolean clickable) {
        // Only the thumbnail items present now are changed. Super is not called, so this layout
        // and the all-clips link keep their own clickable state, and items added by a later load
        // keep their layout default.
        int size = mThumbnailContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            View childAt = mThumbnailContainer.getChildAt(i);
            childAt.setClickable(clickable);
        }
    }

    /**
     * Loads the item view with the latest N video and image thumbnails. It
     * removes all earlier clips of other projects.
     *
     * @param storageType The storage type for the current project.
     * @param projectName The project name.
     */
    public void load(StorageType storageType, String projectName) {
        // Without media read permissions this returns before storing the project, so the current
        // content and project stay as they were.
        if (!PermissionsUtil.arePermissionsGranted(getContext(), MANDATORY_PERMISSIONS)){
            return;
        }
        // An unmounted storage clears the view but keeps the previous project name and storage
        // type.
        if (!StorageUtil.isStorageMounted(getContext(), storageType)) {
            clear();
            return;
        }
        // Switching to another project clears at once only when the storage type also changes.
        // Otherwise the old thumbnails stay until the queued load replaces them.
        if (mProjectName != null
                && !TextUtils.equals(mProjectName, projectName)) {
            if (mStorageType != storageType) {
                clear();
            }
        }
        mProjectName = projectName;
        mStorageType = storageType;
        // The executor is null while detached. The project is still stored, so the all-clips link
        // refers to it, but nothing loads until load is called again after attaching.
        if (mBillboardLoadExecutor != null) {
            mBillboardLoadExecutor.execute(new LatestClipLoadTask(
                    getContext(), this, storageType, projectName));
        }
    }

    /**
     * Registers a callback to be invoked when an item in this view is
     * clicked.
     *
     * @param listener The callback that will run
     */
    public void setOnClickListener(BillboardClickListener listener) {
        mBillboardClickListener = listener;
    }

    /**
     * Creates a list of Uris of this project and the corresponding mime type
     * that can be played.
     *
     * @param mimeType The mime type
     * @return The list of Uris of this project and the corresponding mime type
     *         that can be played
     */
    public ArrayList<Uri> createPlayUriList(String mimeType) {
        // Matching is on the exact mime type string stored from the query. No match gives an empty
        // list.
        ArrayList<Uri> uriList = new ArrayList<>();
        for (UriData uriData : mUriDataList) {
            if (uriData.mMimeType.equals(mimeType)) {
                uriList.add(uriData.mUri);
            }
        }
        return uriList;
    }

    /**
     * Cleans up the view.
     */
    public void reset() {
        // Nulling the project name also skips the project-change check in the next load.
        clear();
        mProjectName = null;
        mStorageType = null;
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(
                R.layout.view_clip_billbord, this, true);
        mThumbnailContainer = ((LinearLayout) view
                .findViewById(R.id.thumbnail_container));
        mAllClips = ((TextView) view.findViewById(R.id.all_clips));
        mAllClips.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBillboardClickListener != null) {
                    mBillboardClickListener.onAllClipsClick(
                            mProjectName, mStorageType);
                }
            }
        });
    }

    private void putAll(Collection<? extends UriData> uriDataList, StorageType storageType, String projectName) {
        // The all-clips link is enabled only when the query returned at least one entry.
        mAllClips.setEnabled(!uriDataList.isEmpty());
        for (final UriData uriData : uriDataList) {
            // The first URI already in the list ends the whole loop, so no later, newer entry of
            // this batch is added or shown.
            if (containsUriData(uriData.mUri)) {
                break;
            }
            // Entries arrive oldest first, and inserting each at the front leaves mUriDataList
            // newest first. Because clear() runs before every putAll, the size after each insert
            // is its position plus one. The test therefore passes only for the newest
            // MAX_NUMBER_OF_VIEWS entries: with 8 entries, sizes 4 to 8 exceed 8 - 5 = 3, giving
            // five views. With five or fewer entries the threshold is zero or negative, so every
            // entry gets a view.
            mUriDataList.add(0, uriData);
            // Only the last MAX_NUMBER_OF_VIEWS entries get a thumbnail view
            if (mUriDataList.size() > uriDataList.size() - MAX_NUMBER_OF_VIEWS) {
                prepareView(uriData, storageType, projectName);
            }
        }
    }

    private void prepareView(UriData uriData, StorageType storageType, String projectName) {
        final Uri uri = uriData.mUri;
        final String mimeType = uriData.mMimeType;
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.view_clip_billboard_item, this, false);
        // The playlist is built at click time from every entry in mUriDataList with the same mime
        // type, newest first, including entries beyond the five shown. The project name is the one
        // captured for this load, while the storage type is read at click time.
        inflatedView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mBillboardClickListener != null) {
                    mBillboardClickListener.onClipClick(uri, createPlayUriList(mimeType), projectName,
                            mStorageType, mimeType);
                }
            }
        });

        // Items are prepared oldest first, so inserting at index 0 puts the newest thumbnail
        // first.
        mThumbnailContainer.addView(inflatedView, 0);

        // Each bitmap counts as one cache entry, so at most MAX_NUMBER_OF_VIEWS are kept. The key
        // combines display name and orientation, so a reload of the same clip reuses its bitmap.
        Bitmap thumbnail = mThumbnails.get(uriData.getThumbnailKey());
        if (thumbnail != null) {
            bindItemView(inflatedView, uriData, thumbnail, storageType, projectName);
        } else {
            // While detached no loader exists, and the item stays empty without a progress
            // indicator.
            if (mBillboardLoadExecutor != null) {
                // The progress indicator stays until bindItemView runs on the UI thread.
                // Thumbnails share the single loader thread with the clip query, so they decode
                // one at a time, after any load already queued.
                inflatedView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                mBillboardLoadExecutor.execute(new ThumbnailLoaderTask(this, inflatedView, uriData, storageType, projectName));
            }
        }
    }

    private boolean containsUriData(Uri uri) {
        for (UriData data : mUriDataList) {
            if (data.mUri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    private void bindItemView(View itemView, UriData uriData, Bitmap thumbnail, StorageType storageType, String projectName) {
        itemView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ImageView thumbnailImageView = (ImageView) itemView.findViewById(R.id.thumbnail);
        if (thumbnail == null) {
            thumbnailImageView.setImageResource(R.drawable.cine_rec_thumb_corrupted_icn);
        } else {
            thumbnailImageView.setImageBitmap(thumbnail);
            // The screen grab overlay appears only when an image thumbnail was decoded. A failed
            // image shows just the corrupted icon.
            if (uriData.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                itemView.findViewById(R.id.screen_grab_icon).setVisibility(View.VISIBLE);
            }
        }
        // The flag lookup runs on its own executor so it does not wait behind thumbnail decoding.
        // It is queued only after the thumbnail is bound.
        if (mContentMetadataLoadExecutor != null) {
            mContentMetadataLoadExecutor.execute(new ContentMetadataLoaderTask(itemView, uriData, storageType, projectName));
        }
    }

    private void removeClips() {
        mThumbnailContainer.removeAllViews();
        mAllClips.setEnabled(false);
    }

    private void clear() {
        removeClips();
        mUriDataList.clear();
    }

    private void initialize() {
        if (mBillboardLoadExecutor == null) {
            mBillboardLoadExecutor = Executors.newSingleThreadExecutor();
        }
        if (mContentMetadataLoadExecutor == null) {
            mContentMetadataLoadExecutor = Executors.newSingleThreadExecutor();
        }
    }

    private void release() {
        if (mBillboardLoadExecutor != null) {
            // Queued tasks are dropped and running ones interrupted. The field is nulled so
            // callers skip scheduling until initialize creates a new executor on the next attach.
            mBillboardLoadExecutor.shutdownNow();
            mBillboardLoadExecutor = null;
        }
        if (mContentMetadataLoadExecutor != null) {
            mContentMetadataLoadExecutor.shutdownNow();
            mContentMetadataLoadExecutor = null;
        }
    }

    private String[] getStartupPermissions() {
        return new String[] {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
        };
    }

    private static class LatestClipLoadTask implements Runnable {

        /**
         * Weak references keep a queued task from holding the view and context alive. Both are
         * checked before the query, and the view again before the result is applied.
         */
        private final WeakReference<Context> mContextRef;
        private final WeakReference<ClipBillboardView> mClipBillboardViewRef;
        private final StorageType mStorageType;
        private final String mProjectName;

        LatestClipLoadTask(Context context, ClipBillboardView clipBillboardView, StorageType storageType, String projectName) {
            mContextRef = new WeakReference<>(context);
            mClipBillboardViewRef = new WeakReference<>(clipBillboardView);
            mStorageType = storageType;
            mProjectName = projectName;
        }

        @Override
        public void run() {
            final List<UriData> uriDataList = getUriDataList();
            CinemaProApplication.getUiThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    ClipBillboardView clipBillboardView = mClipBillboardViewRef.get();
                    // A null list means the context or view was gone when the query ran, and the
                    // current content is left untouched. Otherwise the whole content is replaced,
                    // so the last load to finish wins.
                    if (uriDataList != null && clipBillboardView != null) {
                        clipBillboardView.clear();
                        clipBillboardView.putAll(uriDataList, mStorageType, mProjectName);
                    }
                }
            });
        }

        private List<UriData> getUriDataList() {
            final Context context = mContextRef.get();
            ClipBillboardView clipBillboardView = mClipBillboardViewRef.get();
            if (context == null || clipBillboardView == null) {
                // Something has happened don't continue.
                return null;
            }

            String volume = StorageUtil.getVolume(mStorageType, context);

            List<UriData> data = new ArrayList<>();

            String projectVideoRelativePath = ProjectPathUtils.getProjectRelativePath(mProjectName);
            String projectVideoNameRegexp = CinemaProject.VIDEO_FILE_NAME_PATTERN;

            String screenGrabRelativePath = ProjectPathUtils.getScreenGrabsRelativePath(mProjectName);
            String screenGrabNameRegexp = CinemaProject.IMAGE_FILE_NAME_PATTERN;

            // The order must match the six placeholders in SELECTION: volume, relative path and
            // name pattern for videos, then the same three for screen grabs.
            String[] selectionArgs = {volume, projectVideoRelativePath, projectVideoNameRegexp,
                    volume, screenGrabRelativePath, screenGrabNameRegexp};

            // ORDER falls back to DATE_MODIFIED, which MediaStore keeps in seconds. It is scaled
            // by 1000 to match DATE_TAKEN in milliseconds, so 5 s becomes 5000 and both columns
            // sort on one scale.
            @SuppressWarnings("resource")
            Cursor cursor = context.getContentResolver().query(
                    URI, PROJECTION, SELECTION, selectionArgs, ORDER);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    final int idIndex = cursor
                            .getColumnIndex(MediaStore.Files.FileColumns._ID);
                    final int displayNameIndex = cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.DISPLAY_NAME);
                    final int mediaTypeIndex = cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.MEDIA_TYPE);
                    final int mimeTypeIndex = cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.MIME_TYPE);
                    final int orientationIndex = cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.ORIENTATION);
                    while (cursor.moveToNext()) {
                        int mediaType = cursor
                                .getInt(mediaTypeIndex);
                        final String mimeType = cursor
                                .getString(mimeTypeIndex);
                        long id = cursor.getLong(idIndex);
                        String displayName = cursor.getString(displayNameIndex);
                        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                            // Screen grabs are addressed by their sub folder
                            displayName = "SCREEN_GRABS/" + displayName;
                        }
                        final int orientation = cursor.getInt(orientationIndex);
                        Uri uri = ContentUris.withAppendedId(
                                MediaUtils.getMediaUri(mediaType), id);
                        data.add(new UriData(uri, id, mediaType, mimeType,
                                displayName, orientation));
                    }
                } finally {
                    cursor.close();
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The query returns newest first. Reversing to oldest first is what lets putAll
            // rebuild newest-first order with front insertions. A null or empty cursor yields an
            // empty list, which still clears the view and disables the all-clips link.
            Collections.reverse(data);
            return data;
        }
    }

    private static class BillboardContentMetadata {

        private final boolean mIsFlagged;

        BillboardContentMetadata(boolean isFlagged) {
            mIsFlagged = isFlagged;
        }
    }

    private static class ContentMetadataLoaderTask implements Runnable {

        private final WeakReference<View> mItemViewRef;
        private final UriData mUriData;
        private final String mProjectName;
        private final StorageType mStorageType;

        ContentMetadataLoaderTask(View itemView, UriData uriData, StorageType storageType, String projectName) {
            mItemViewRef = new WeakReference<>(itemView);
            mUriData = uriData;
            mProjectName = projectName;
            mStorageType = storageType;
        }

        @Override
        public void run() {
            View itemView = mItemViewRef.get();
            if (itemView == null) {
                // Our view has been removed or destroyed. Don't load the
                // metadata.
                return;
            }

            final Context context = itemView.getContext();
            if (context == null) {
                // Something has happened don't continue.
                return;
            }

            // The lookup uses the display name, which for screen grabs includes the SCREEN_GRABS/
            // prefix. It runs on the metadata thread, off the UI thread.
            boolean isFlagged = ProjectDataStore.ContentMetadata.isFlagged(context, mStorageType, mProjectName, mUriData.mDisplayName);
            final BillboardContentMetadata contentMetadata = new BillboardContentMetadata(isFlagged);
            CinemaProApplication.getUiThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    View loadedItemView = mItemViewRef.get();
                    if (loadedItemView == null) {
                        // Our view has been removed or destroyed. Don't show the
                        // metadata.
                        return;
                    }
                    // The flag icon is only ever shown here. Its hidden state comes from each item
                    // being freshly inflated with the layout default.
                    if (contentMetadata.mIsFlagged) {
                        loadedItemView.findViewById(R.id.flag_icon).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private static class ThumbnailLoaderTask implements Runnable {

        /**
         * Weak references let a detached view and its items be collected while tasks are still
         * queued. Each is checked again on the UI thread before use.
         */
        private final WeakReference<ClipBillboardView> mClipBillboardViewRef;
        private final WeakReference<View> mItemViewRef;
        private final UriData mUriData;
        private final StorageType mStorageType;
        private final String mProjectName;

        ThumbnailLoaderTask(ClipBillboardView clipBillboardView, View itemView, UriData uriData, StorageType storageType, String projectName) {
            mClipBillboardViewRef = new WeakReference<>(clipBillboardView);
            mItemViewRef = new WeakReference<>(itemView);
            mUriData = uriData;
            mStorageType = storageType;
            mProjectName = projectName;
        }

        @Override
        public void run() {
            ClipBillboardView clipBillboardView = mClipBillboardViewRef.get();
            if (clipBillboardView == null) {
                return;
            }
            final Context context = clipBillboardView.getContext();
            if (context == null) {
                // Something has happened don't continue.
                return;
            }
            try {
                final Bitmap bitmap = getThumbnail(context, mUriData.mUri);
                CinemaProApplication.getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ClipBillboardView clipBillboardView = mClipBillboardViewRef.get();
                        if (clipBillboardView == null) {
                            // Our view has been removed or destroyed. Don't load the
                            // thumbnail.
                            return;
                        }
                        // A null bitmap is not cached, so the next load tries again. The item is
                        // still bound and shows the corrupted icon.
                        if (bitmap != null) {
                            clipBillboardView.mThumbnails.put(mUriData.getThumbnailKey(), bitmap);
                        }

                        // The bitmap is cached even when the item view is gone, so a later load of
                        // the same clip can bind it at once.
                        View itemView = mItemViewRef.get();
                        if (itemView != null) {
                            clipBillboardView.bindItemView(itemView, mUriData, bitmap, mStorageType, mProjectName);
                        }
                    }
                });
            } catch (Exception e) {
                // Only exceptions other than the IOException handled in getThumbnail reach here.
                // Nothing is posted, so the item keeps its progress indicator and is never bound.
                CamLog.d("ClipBillboardView: Couldn't decode the thumbnail: " + mUriData.mUri);
            }
        }

        private static Bitmap getThumbnail(Context context, Uri mUri) {
            ContentResolver contentResolver = context.getContentResolver();
            int thumbWidth = context.getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_state_clips_width);
            int thumbHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_state_clips_height);
            try {
                // An IOException becomes null, which bindItemView shows as the corrupted icon.
                return contentResolver.loadThumbnail(mUri, new Size(thumbWidth, thumbHeight), null);
            } catch (IOException e) {
                CamLog.e("ClipBillboardView: Couldn't load the thumbnail: " + e);
            }
            return null;
        }
    }

    private static class UriData {

        /**
         * One query row. mUri identifies an entry for duplicate checks and playlists, while
         * mDisplayName with mOrientation keys the thumbnail cache.
         */
        private final Uri mUri;
        private final long mId;
        private final int mMediaType;
        private final String mMimeType;
        private final String mDisplayName;
        private final int mOrientation;

        UriData(Uri uri, long id, int mediaType, String mimeType, String displayName, int orientation) {
            mUri = uri;
            mId = id;
            mMediaType = mediaType;
            mMimeType = mimeType;
            mDisplayName = displayName;
            mOrientation = orientation;
        }

        String getThumbnailKey() {
            // For example, a clip named clip.mp4 with orientation 90 gives "clip.mp4:90". Screen
            // grabs keep their SCREEN_GRABS/ prefix in the key.
            return mDisplayName + ":" + mOrientation;
        }
    }

}
