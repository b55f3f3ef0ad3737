/*
 * Binds project rows for a RecyclerView grid, showing a thumbnail of each project's latest clip or
 * image, the project directory name and a pluralised clip count. The SortedMapAdapter callback
 * methods here put the newest latest-data timestamp first. A thumbnail comes from the shared
 * MemoryCacheManager when it is cached. Otherwise a video or image loader is submitted to the
 * LazyLoaderManager; when it completes, the result goes into the cache and the row is rebound,
 * which then takes the cache-hit path. Each view holder remembers its pending loader, so recycling
 * it or rebinding it to a different key can cancel that loader.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.MimeTypeFilter;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ImageThumbnailLoader;
import com.velnenor.album.cinema.ui.common.Thumbnail;
import com.velnenor.album.cinema.ui.common.VideoThumbnailLoader;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.project.MemoryCacheManager;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;

class ProjectListItemAdapter
    extends ProjectItemAdapter<String, ProjectListItem, ProjectListItemAdapter.ProjectListItemViewHolder>
    implements SortedMapAdapter.Callback<ProjectListItem> {
    /**
     * Requested thumbnail size, passed to both the video and the image loader.
     */
    private static final int THUMBNAIL_SIZE = 1024;

    private final LazyLoaderManager mThumbnailLoaderManager;
    private final MemoryCacheManager mCacheManager;
    private final StorageType mStorageType;

    public ProjectListItemAdapter(LazyLoaderManager thumbnailLoaderManager,
            MemoryCacheManager cacheManager, StorageType storageType) {
        super(ProjectListItem.class);
        // Makes this adapter its own sort and diff callback, so compare and the two areSame
        // methods below decide row order and change detection.
        setCallback(this);
        mThumbnailLoaderManager = thumbnailLoaderManager;
        mCacheManager = cacheManager;
        mStorageType = storageType;
    }

    @Override
    boolean checkProjectItem(ProjectListItem item) {
        boolean existsProjectInfo = FileUtils.exists(getContext(), mStorageType,
                ProjectPathUtils.getProjectInfoRelativePath(item.projectDirectoryName));
        // A project is kept if it has at least one clip or screen grab, or if its project info
        // file exists on the selected storage even when both counts are zero.
        return item.numberOfClips != 0 || item.numberOfScreenGrabs != 0 || existsProjectInfo;
    }

    @NonNull
    @Override
    public ProjectListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return ProjectListItemViewHolder.inflate(inflater, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectListItemViewHolder holder, int position) {
        ProjectListItem item = get(position);
        final String cacheKey = getThumbnailCacheKey(item);
        // The key holds only the latest item's id and orientation, so another project whose latest
        // item has the same key shares this cached thumbnail.
        Thumbnail thumbnail = (Thumbnail) mCacheManager.get(cacheKey);
        holder.thumbnail.setImageDrawable(thumbnail);
        if (thumbnail == null) {
            // On a miss, a new loader is needed unless this holder already has one pending for the
            // same key.
            if (holder.thumbnailLoader == null) {
                holder.thumbnailLoader = getLoader(item);
            } else if (!holder.thumbnailLoader.getTag().equals(cacheKey)) {
                holder.thumbnailLoader.cancelLoading(true);
                holder.thumbnailLoader = getLoader(item);
            } else {
                // Already submitted.
                holder.thumbnailLoader = null;
            }
            // getLoader returns null for types other than video or image, so such rows submit
            // nothing and keep an empty thumbnail.
            if (holder.thumbnailLoader != null) {
                mThumbnailLoaderManager.submit(cacheKey, holder.thumbnailLoader,
                        getLoaderCallbacks(item, position));
            }
        } else {
            // Dropping the reference keeps onViewRecycled from cancelling a load this row no
            // longer needs.
            holder.thumbnailLoader = null;
            // Corrupted thumbnails are centred without scaling instead of being cropped to fill
            // the view.
            holder.thumbnail
                    .setScaleType(thumbnail.corrupted ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }
        holder.project_name.setText(item.projectDirectoryName);
        // The clip count both picks the plural form and fills in the number.
        holder.number_of_clips.setText(getContext().getResources().getQuantityString(
                R.plurals.cine_arch_panel_number_clip_txt, item.numberOfClips, item.numberOfClips));
    }

    @Override
    public void onViewRecycled(@NonNull ProjectListItemViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.thumbnailLoader != null) {
            // Cancels with false, unlike the true passed on rebind, and forgets the loader so the
            // next bind starts fresh.
            holder.thumbnailLoader.cancelLoading(false);
            holder.thumbnailLoader = null;
        }
    }

    @Override
    public void onInsert(int index, int count) {
    }

    @Override
    public void onRemove(int index, int count) {
    }

    @Override
    public void onChange(int index, int count) {
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {}

    @Override
    public int compare(ProjectListItem item1, ProjectListItem item2) {
        // The arguments are swapped so the larger timestamp sorts first: timestamps 200 and 100
        // put the 200 item first; equal timestamps fall back to ascending directory name.
        int ret = Long.compare(item2.latestDataTimestamp, item1.latestDataTimestamp);
        if (ret == 0) {
            ret = item1.projectDirectoryName.compareTo(item2.projectDirectoryName);
        }
        return ret;
    }

    @Override
    public boolean areContentsTheSame(ProjectListItem item1, ProjectListItem item2) {
        // Only these three fields count as content; a change in any of them rebinds the row, which
        // recomputes its cache key.
        return item1.numberOfClips == item2.numberOfClips
                && item1.latestDataId == item2.latestDataId
                && item1.latestDataOrientation == item2.latestDataOrientation;
    }

    @Override
    public boolean areItemsTheSame(ProjectListItem item1, ProjectListItem item2) {
        // Identity is the project's relative path, so the same project with new content counts as
        // a change rather than a removal plus an insertion.
        return TextUtils.equals(item1.projectRelativePath, item2.projectRelativePath);
    }

    private LazyLoader<Thumbnail> getLoader(ProjectListItem item) {
        // Chooses the loader from the latest item's MIME type, e.g. "video/mp4" gets a video
        // loader and "image/jpeg" an image loader.
        if (MimeTypeFilter.matches(item.latestDataType, "video/*")) {
            return new VideoThumbnailLoader(getContext(), item.latestDataId, THUMBNAIL_SIZE);
        } else if (MimeTypeFilter.matches(item.latestDataType, "image/*")) {
            return new ImageThumbnailLoader(getContext(), item.latestDataId, THUMBNAIL_SIZE);
        } else {
            return null;
        }
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(ProjectListItem item, int position) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadCompleted(LazyLoader loader, Thumbnail result) {
                // Caches under the key of the item captured when the load was submitted.
                mCacheManager.put(getThumbnailCacheKey(item), result);
                // Rebinding the item's current row picks up the cached thumbnail.
                for (int i = 0; i < getItemCount(); i++) {
                    // Searches by relative path instead of using the captured position, because
                    // sorting may have moved the row since submission; only the first match is
                    // refreshed.
                    if (TextUtils.equals(get(i).projectRelativePath, item.projectRelativePath)) {
                        notifyItemChanged(i);
                        break;
                    }
                }
            }

            @Override
            public void onLoadCanceled() {
            }
        };
    }

    private String getThumbnailCacheKey(ProjectListItem item) {
        // e.g. id 42 at orientation 90 gives "42_90", so a rotated item gets its own thumbnail.
        return item.latestDataId + "_" + item.latestDataOrientation;
    }

    protected static class ProjectListItemViewHolder extends RecyclerView.ViewHolder
            implements ItemClickHelper.Clickable {
        /**
         * Loader submitted for this holder's current row, or null when none is pending.
         */
        private LazyLoader<Thumbnail> thumbnailLoader;
        public final ImageView thumbnail;
        public final TextView project_name;
        public final TextView number_of_clips;

        public static ProjectListItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_project_list, parent, false);
            return new ProjectListItemViewHolder(view);
        }

        private ProjectListItemViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
            project_name = (TextView) view.findViewById(R.id.txt_project_name);
            number_of_clips = (TextView) view.findViewById(R.id.txt_number_of_clips);
        }

        @Override
        public void onBindListener(View.OnTouchListener touchListener, View.OnClickListener clickListener,
                View.OnLongClickListener longClickListener) {
            // Only the click listener is attached; the touch and long-click listeners are ignored.
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
        }
    }
}
