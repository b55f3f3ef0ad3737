/*
 * Binds project picker entries into RecyclerView rows. Each row shows either a lazily loaded
 * thumbnail of the project's latest item with its name and clip count, or a separate new-project
 * layout. On bind, the thumbnail is looked up in the shared memory cache under the latest data id.
 * On a miss, a video or image loader is chosen by MIME type and submitted to the loader manager;
 * its completion callback stores the result in the cache and rebinds the row, which then takes the
 * cached branch. Recycling a row cancels its pending loader, and the adapter is its own sort and
 * diff callback, ordering newest first.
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

/**
 * Adapter class for project picker items.
 */
class ProjectPickerItemAdapter
        extends ProjectItemAdapter<String, ProjectPickerItem, ProjectPickerItemAdapter.ProjectPickerItemViewHolder>
        implements SortedMapAdapter.Callback<ProjectPickerItem> {

    /**
     * Requested thumbnail size, passed to both the video and the image loader.
     */
    private final static int THUMBNAIL_SIZE = 1024;

    private final LazyLoaderManager mThumbnailLoaderManager;
    private final MemoryCacheManager mCacheManager;
    private final StorageType mStorageType;

    public ProjectPickerItemAdapter(LazyLoaderManager thumbnailLoaderManager, MemoryCacheManager cacheManager,
            StorageType storageType) {
        super(ProjectPickerItem.class);
        // Registers this instance as the adapter callback, so compare, areItemsTheSame and
        // areContentsTheSame below supply ordering and change detection.
        setCallback(this);
        mThumbnailLoaderManager = thumbnailLoaderManager;
        mCacheManager = cacheManager;
        mStorageType = storageType;
    }

    @Override
    boolean checkProjectItem(@NonNull ProjectPickerItem item) {
        // The new-project entry always passes; a real project passes only while its project info
        // file exists under its directory on this adapter's storage type.
        return (item.isNewProjectPickerItem) || FileUtils.exists(getContext(), mStorageType,
                ProjectPathUtils.getProjectInfoRelativePath(item.projectDirectoryName));
    }

    @Override
    @NonNull
    public ProjectPickerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ProjectPickerItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectPickerItemViewHolder holder, int position) {
        ProjectPickerItem item = get(position);

        // When this lookup yields null, a load is started below; otherwise the cached drawable is
        // shown at once.
        Thumbnail thumb = (Thumbnail) mCacheManager.get(getThumbnailCacheKey(item));
        holder.thumbnail.setImageDrawable(thumb);
        // Cleared on every bind so the holder tracks only a loader started by this bind, which
        // onViewRecycled then cancels.
        holder.thumbnailLoader = null;

        if (thumb == null) {
            // getLoader returns null for data that is neither video nor image; then nothing is
            // submitted and the row keeps the null drawable.
            holder.thumbnailLoader = getLoader(item);
            if (holder.thumbnailLoader != null) {
                // The cache key doubles as the loader manager's key. The callback later fills the
                // cache under the same key and rebinds this item, so the second bind finds the
                // thumbnail.
                mThumbnailLoaderManager.submit(getThumbnailCacheKey(item),
                        holder.thumbnailLoader, getLoaderCallbacks(item));
            }
        } else {
            // A corrupted thumbnail is centered without scaling, while a good one is cropped to
            // fill the view.
            holder.thumbnail.setScaleType(thumb.corrupted ? ImageView.ScaleType.CENTER
                    : ImageView.ScaleType.CENTER_CROP);
        }

        if (item.isNewProjectPickerItem) {
            holder.project_layout.setVisibility(View.GONE);
            holder.new_project_layout.setVisibility(View.VISIBLE);
        } else {
            holder.new_project_layout.setVisibility(View.GONE);
            holder.project_layout.setVisibility(View.VISIBLE);
            holder.project_name.setText(item.projectDirectoryName);
            // Plural-aware clip count, e.g. numberOfClips 1 and 3 select the resource's one and
            // other forms, each with the count substituted.
            holder.number_of_clips.setText(getContext()
                    .getResources()
                    .getQuantityString(R.plurals.cine_arch_panel_number_clip_txt, item.numberOfClips,
                    item.numberOfClips));
        }

    }

    @Override
    public void onViewRecycled(@NonNull ProjectPickerItemViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.thumbnailLoader != null) {
            // Stops a load still pending for a row that is being reused, then drops the reference
            // so a later recycle does not cancel it again.
            holder.thumbnailLoader.cancelLoading(false);
            holder.thumbnailLoader = null;
        }
    }

    @Override
    public int compare(ProjectPickerItem o1, ProjectPickerItem o2) {
        // The arguments are swapped to sort by timestamp descending. The new-project entry carries
        // Long.MAX_VALUE, so it sorts first: against a project at 5000, Long.compare(5000, MAX) is
        // negative.
        int c = Long.compare(o2.latestDataTimestamp, o1.latestDataTimestamp);
        if (c == 0) {
            // Equal timestamps fall back to directory name in ascending order, so ties still get a
            // fixed order.
            c = o1.projectDirectoryName.compareTo(o2.projectDirectoryName);
        }
        return c;
    }

    @Override
    public boolean areContentsTheSame(ProjectPickerItem oldItem, ProjectPickerItem newItem) {
        // Only these three fields are compared, so a change in any other field, such as the
        // display name, is not treated as changed content.
        return oldItem.latestDataId == newItem.latestDataId
                && oldItem.numberOfClips == newItem.numberOfClips
                && oldItem.isNewProjectPickerItem == newItem.isNewProjectPickerItem;
    }

    @Override
    public boolean areItemsTheSame(ProjectPickerItem item1, ProjectPickerItem item2) {
        // Identity is the project relative path, compared null-safely by TextUtils.equals.
        return TextUtils.equals(item1.projectRelativePath, item2.projectRelativePath);
    }

    private LazyLoader<Thumbnail> getLoader(ProjectPickerItem item) {
        // Matches by wildcard pattern, so subtypes such as video/mp4 or image/jpeg both qualify;
        // any other type yields null.
        if (MimeTypeFilter.matches(item.latestDataType, "video/*")) {
            return new VideoThumbnailLoader(getContext(), item.latestDataId, THUMBNAIL_SIZE);
        } else if (MimeTypeFilter.matches(item.latestDataType, "image/*")) {
            return new ImageThumbnailLoader(getContext(), item.latestDataId, THUMBNAIL_SIZE);
        }
        return null;
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(final ProjectPickerItem item) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadCompleted(LazyLoader loader, Thumbnail thumbnail) {
                // Caches under the key captured at submit time, then rebinds the item at its
                // current index.
                mCacheManager.put(getThumbnailCacheKey(item), thumbnail);
                notifyItemChanged(indexOfValue(item));
            }

            @Override
            public void onLoadCanceled() {
            }
        };
    }

    /**
     * Keyed only by latest data id, so two projects whose newest item is the same record share one
     * cached thumbnail.
     */
    private String getThumbnailCacheKey(ProjectPickerItem item) {
        return String.valueOf(item.latestDataId);
    }

    @Override
    public void onInsert(int position, int count) {
    }

    @Override
    public void onRemove(int position, int count) {
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
    }

    @Override
    public void onChange(int position, int count) {
    }

    protected static class ProjectPickerItemViewHolder extends RecyclerView.ViewHolder
            implements ItemClickHelper.Clickable {

        public final ImageView thumbnail;
        public final TextView project_name;
        public final TextView number_of_clips;
        public final View project_layout;
        public final View new_project_layout;
        /**
         * Set in onBindViewHolder and cancelled in onViewRecycled.
         */
        private LazyLoader<Thumbnail> thumbnailLoader;

        public static ProjectPickerItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            return new ProjectPickerItemViewHolder(inflater.inflate(R.layout.list_item_project_picker, parent, false));
        }

        private ProjectPickerItemViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.img_thumbnail);
            project_name = itemView.findViewById(R.id.txt_project_name);
            number_of_clips = itemView.findViewById(R.id.txt_number_of_clips);
            project_layout = itemView.findViewById(R.id.project_layout);
            new_project_layout = itemView.findViewById(R.id.new_project_layout);
        }

        @Override
        public void onBindListener(View.OnTouchListener touchListener, View.OnClickListener clickListener,
                View.OnLongClickListener longClickListener) {
            // Only plain clicks are wired; the touch and long-click listeners passed in are
            // ignored.
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
        }
    }
}
