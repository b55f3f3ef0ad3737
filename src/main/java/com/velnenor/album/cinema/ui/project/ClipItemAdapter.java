/*
 * Feeds a RecyclerView from a sorted string-keyed map that holds at most one screen-grab summary
 * row, under a fixed key, and one row per video clip. Binding reads thumbnails and capture rates
 * from a shared memory cache. On a miss it submits a lazy loader whose callback stores the result
 * in the cache and calls notifyItemChanged, so the row binds again and picks up the cached value.
 * syncTo keeps the current screen-grab row when the clip map is replaced. An optional choice
 * helper drives the checked state and selection numbers, and setProjectInfo supplies the frame
 * rate used for the duration's last field and as a fallback capture rate.
 */
package com.velnenor.album.cinema.ui.project;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.widget.CheckableConstraintLayout;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ImageThumbnailLoader;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.Thumbnail;
import com.velnenor.album.cinema.ui.common.VideoThumbnailLoader;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.media.parameter.Fps;
import com.velnenor.cinemapro.common.util.media.parameter.Look;
import com.velnenor.cinemapro.common.util.project.MemoryCacheManager;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

class ClipItemAdapter extends SortedMapAdapter<String, ComparableItem, ClipItemAdapter.BaseItemViewHolder> {

    /**
     * View type constants returned by getItemViewType; onCreateViewHolder and onBindViewHolder
     * switch on them to pick the holder class.
     */
    public static final int VIEW_TYPE_SCREEN_GRAB_ITEM = 0;
    public static final int VIEW_TYPE_CLIP_ITEM = 1;
    /**
     * Requested thumbnail size, passed to both the video and the image thumbnail loaders.
     */
    private static final int THUMBNAIL_SIZE = 512;
    /**
     * Map key of the single screen-grab row; syncTo and setScreenGrabItem both depend on it.
     */
    private static final String KEY_SCREEN_GRAB_ITEM = "screen_grab";
    private final LazyLoaderManager mLoaderManager;
    private final MemoryCacheManager mCacheManager;
    /**
     * Manager for capture-rate lookups, handed to ClipItem.loadCaptureRate together with
     * CAPTURE_RATE_LOADER_TAG.
     */
    private final LazyLoaderManager mCaptureRateLoaderManager;
    private ItemChoiceHelper mItemChoiceHelper;
    /**
     * May stay null; then durations end in hundredths of a second, and a clip with an empty
     * capture rate shows no rate text.
     */
    private ProjectInfo mProjectInfo;
    private final String CAPTURE_RATE_LOADER_TAG = this.getClass().getSimpleName();

    private static final int SECOND_IN_MILLIS = 1000; // 1 second
    private static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60; // 1 minute
    private static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60; // 1 hour
    /**
     * Divisor that turns the sub-second milliseconds into hundredths.
     */
    private static final int CENTIS_IN_MILLIS = 10; // 0.01 second

    public ClipItemAdapter(LazyLoaderManager loaderManager, LazyLoaderManager captureRateLoaderManager, MemoryCacheManager cacheManager) {
        super(ComparableItem.class);
        mLoaderManager = loaderManager;
        mCaptureRateLoaderManager = captureRateLoaderManager;
        mCacheManager = cacheManager;
    }

    /**
     * Must be called before the adapter is attached, because attachToAdapter only runs from
     * onAttachedToRecyclerView.
     */
    public void setItemChoiceHelper(ItemChoiceHelper itemChoiceHelper) {
        mItemChoiceHelper = itemChoiceHelper;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.attachToAdapter(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.detachFromAdapter();
        }
    }

    /**
     * Chooses the view type from the runtime class of the stored value; any other value class
     * throws.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = get(position);
        if (item instanceof ScreenGrabItem) {
            return VIEW_TYPE_SCREEN_GRAB_ITEM;
        }
        if (item instanceof ClipItem) {
            return VIEW_TYPE_CLIP_ITEM;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_SCREEN_GRAB_ITEM:
                return ScreenGrabItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
            case VIEW_TYPE_CLIP_ITEM:
                return ClipItemViewHolder.inflate(getContext(), parent);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Dispatches on the holder's view type to the private overloads below, which cast the holder
     * and the item.
     */
    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        int itemViewType = holder.getItemViewType();
        switch (itemViewType) {
            case VIEW_TYPE_SCREEN_GRAB_ITEM:
                onBindViewHolder((ScreenGrabItemViewHolder) holder, position);
                break;
            case VIEW_TYPE_CLIP_ITEM:
                onBindViewHolder((ClipItemViewHolder) holder, position);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void onBindViewHolder(ScreenGrabItemViewHolder holder, int position) {
        // Only enabled while no choice mode is active
        holder.itemView.setEnabled(mItemChoiceHelper == null || mItemChoiceHelper.getChoiceMode() == ItemChoiceHelper.CHOICE_MODE_NONE);
        // The two null assignments to holder.loader matter: on a cache hit the field stays null,
        // so onViewRecycled will not cancel a loader left over from an earlier bind.
        ScreenGrabItem screenGrab = (ScreenGrabItem) get(position);
        Thumbnail thumbnail = (Thumbnail) mCacheManager.get(getThumbnailCacheKey(screenGrab));
        holder.thumbnail.setImageDrawable(thumbnail);
        holder.loader = null;
        if (thumbnail == null) {
            holder.loader = getLoader(screenGrab);
            mLoaderManager.submit(screenGrab.latestScreenGrabDisplayName, holder.loader, getLoaderCallbacks(screenGrab));
        } else {
            holder.thumbnail.setScaleType(thumbnail.corrupted ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }
        Resources res = getContext().getResources();
        holder.number_of_items.setText(res.getQuantityString(R.plurals.cine_arch_panel_number_grab_txt, screenGrab.numberOfScreenGrabs,
                screenGrab.numberOfScreenGrabs));
    }

    /**
     * Binds one clip row: selection state, shortened title, look, date and duration, flag,
     * thumbnail and capture rate.
     */
    private void onBindViewHolder(ClipItemViewHolder holder, int position) {
        ClipItem clip = (ClipItem) get(position);
        if (mItemChoiceHelper != null) {
            // The helper returns -1 for an unchecked position; the order is zero-based and is
            // shown one-based, so the first checked clip reads "1".
            int order = mItemChoiceHelper.getCheckedItemOrder(position);
            boolean checked = order != -1;
            holder.frame.setChecked(checked);
            holder.selection_order.setText(checked ? String.valueOf(order + 1) : null);
        }

        // The prefix is 16 characters long, so the row shows the three characters after it, e.g.
        // "MOV_CINEMA_CLIP_007" shows "007". The length check keeps substring(16, 19) in range;
        // other titles show in full.
        if (clip.title.startsWith("MOV_CINEMA_CLIP_") && clip.title.length() >= 19) {
            holder.title.setText(clip.title.substring(16, 19));
        } else {
            holder.title.setText(clip.title);
        }
        ContentRecordSettingsItem settings = clip.contentRecordSettingsItem;
        if (settings != null) {
            // -1 means the look has no short label, and the text is cleared rather than left from
            // a previously bound clip.
            int lookShortStringResId = Look.getShortStringResId(settings.getLook());
            if (lookShortStringResId != -1) {
                holder.look.setText(lookShortStringResId);
            } else {
                holder.look.setText(null);
            }
        } else {
            holder.look.setText(null);
        }

        // Splits the duration in milliseconds into fields: 3,723,450 ms gives 1 hour, 2 minutes, 3
        // seconds and 45 hundredths.
        long hours = clip.duration / HOUR_IN_MILLIS;
        long mins = (clip.duration % HOUR_IN_MILLIS) / MINUTE_IN_MILLIS;
        long secs = (clip.duration % MINUTE_IN_MILLIS) / SECOND_IN_MILLIS;
        long centis = (clip.duration % SECOND_IN_MILLIS) / CENTIS_IN_MILLIS;
        // With a positive project frame rate, the last field becomes a frame count within the
        // current second, rounded up. For example, 1,250 ms at 25 fps leaves 250 ms; 250 / (1000 /
        // 25) = 6.25, which rounds up to 7.
        if (mProjectInfo != null && mProjectInfo.fpsValue > 0.0) {
            long duration = clip.duration % SECOND_IN_MILLIS;
            double dProjectFps = SECOND_IN_MILLIS / mProjectInfo.fpsValue;
            centis = (int) Math.ceil(duration / dProjectFps);
        }
        holder.taken_date.setText(getContext().getString(R.string.cine_arch_dnt_clip_taken_date_format_txt, clip.dateTaken));
        holder.duration.setText(getContext().getString(R.string.cine_arch_dnt_clip_duration_format_txt,
                hours, mins, secs, centis));

        // INVISIBLE rather than GONE, so the layout keeps the flag's space.
        holder.flag.setVisibility(clip.flagged ? View.VISIBLE : View.INVISIBLE);
        Thumbnail thumbnail = (Thumbnail) mCacheManager.get(clip.getContentKey());
        holder.thumbnail.setImageDrawable(thumbnail);
        holder.loader = null;
        if (thumbnail == null) {
            holder.loader = getLoader(clip);
            mLoaderManager.submit(clip.getContentKey(), holder.loader, getLoaderCallbacks(clip));
        } else {
            holder.thumbnail.setScaleType(thumbnail.corrupted ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }
        // On a cache miss, the rate text is cleared in this bind; it is filled when the loader
        // callback notifies the change and the row rebinds.
        ClipItemCaptureRate captureRate = (ClipItemCaptureRate) mCacheManager.get(clip.getCaptureRateCacheKey());
        if (captureRate == null) {
            holder.capture_fps.setText(null);
            holder.captureRateLoader = clip.createCaptureRateLoader(getContext());
            clip.loadCaptureRate(mCaptureRateLoaderManager, holder.captureRateLoader, getCaptureRateLoaderCallbacks(), CAPTURE_RATE_LOADER_TAG);
        } else {
            holder.capture_fps.setText(createCaptureRateText(captureRate.captureRate, settings));
        }
    }

    /**
     * Cancels the thumbnail loader still attached to the row being recycled and clears the field.
     */
    @Override
    public void onViewRecycled(@NonNull BaseItemViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.loader != null) {
            holder.loader.cancelLoading(false);
            holder.loader = null;
        }
    }

    /**
     * Replacing the map would drop the screen-grab row, so the current one is copied into a new
     * map under its key, overriding any entry the caller put there, before syncing.
     */
    @Override
    public void syncTo(Map<? extends String, ? extends ComparableItem> newMap) {
        ScreenGrabItem oldScreenGrabItem = (ScreenGrabItem) get(KEY_SCREEN_GRAB_ITEM);
        if (oldScreenGrabItem != null) {
            Map<String, ComparableItem> localNewMap = new HashMap<>(newMap);
            localNewMap.put(KEY_SCREEN_GRAB_ITEM, oldScreenGrabItem);
            super.syncTo(localNewMap);
        } else {
            super.syncTo(newMap);
        }
    }

    public void setProjectInfo(ProjectInfo projectInfo) {
        mProjectInfo = projectInfo;
    }

    /**
     * Null removes the screen-grab row. Otherwise the item is stored and its position notified, so
     * the row rebinds with the new count and thumbnail.
     */
    public void setScreenGrabItem(ScreenGrabItem item) {
        if (item == null) {
            remove(KEY_SCREEN_GRAB_ITEM);
        } else {
            put(KEY_SCREEN_GRAB_ITEM, item);
            notifyItemChanged(indexOfValue(item));
        }
    }

    private VideoThumbnailLoader getLoader(ClipItem clip) {
        return new VideoThumbnailLoader(getContext(), clip.id, THUMBNAIL_SIZE);
    }

    private ImageThumbnailLoader getLoader(ScreenGrabItem screenGrab) {
        return new ImageThumbnailLoader(getContext(), screenGrab.id, THUMBNAIL_SIZE);
    }

    /**
     * Each callback captures its item and looks up the item's position only on completion, so an
     * item that has moved since it was submitted still gets the right row refreshed.
     */
    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(final ClipItem clip) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadCompleted(LazyLoader<Thumbnail> loader, Thumbnail thumbnail) {
                mCacheManager.put(clip.getContentKey(), thumbnail);
                notifyItemChanged(indexOfValue(clip));
            }

            @Override
            public void onLoadCanceled() {
            }
        };
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(final ScreenGrabItem screenGrabItem) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadCompleted(LazyLoader<Thumbnail> loader, Thumbnail thumbnail) {
                mCacheManager.put(getThumbnailCacheKey(screenGrabItem), thumbnail);
                notifyItemChanged(indexOfValue(screenGrabItem));
            }

            @Override
            public void onLoadCanceled() {
            }
        };
    }

    /**
     * Caches the loaded rate and also replaces the map entry with the returned ClipItem, then
     * refreshes its row, whose next bind hits the cache.
     */
    private LazyLoaderManager.LazyLoaderCallbacks<ClipItem> getCaptureRateLoaderCallbacks() {
        return new LazyLoaderManager.LazyLoaderCallbacks<ClipItem>() {
            @Override
            public void onLoadCompleted(LazyLoader<ClipItem> loader, ClipItem clipItem) {
                mCacheManager.put(clipItem.getCaptureRateCacheKey(), new ClipItemCaptureRate(clipItem.captureRate));
                put(clipItem.getContentKey(), clipItem);
                notifyItemChanged(indexOfValue(clipItem));
            }

            @Override
            public void onLoadCanceled() {
            }
        };
    }

    /**
     * Volume, latest grab name and orientation form the key, so a newer screen grab or a changed
     * orientation misses the cache and triggers a new load.
     */
    private String getThumbnailCacheKey(ScreenGrabItem item) {
        return item.screenGrabVolumeName + "_" +
                item.latestScreenGrabDisplayName + "_" +
                item.latestScreenGrabOrientation;
    }

    /**
     * Builds the rate label. An empty rate falls back to the project's frame-rate text, or returns
     * "" when there is none. A non-empty rate is replaced by the recorded fps setting whenever
     * settings exist. Text that does not parse as a number yields "".
     */
    private String createCaptureRateText(String captureRate, ContentRecordSettingsItem settings) {
        String captureRateText = "";
        Context context = getContext();
        if (context == null) {
            return captureRateText;
        }
        if (captureRate.isEmpty()) {
            if (mProjectInfo == null || mProjectInfo.fpsText == null) {
                return captureRateText;
            }
            captureRate = mProjectInfo.fpsText;
        } else if (settings != null) {
            captureRate = Float.toString(Fps.getFpsValue(settings.getFps()));
        }

        try {
            // Truncates to two decimals and drops trailing zeros: "23.976" gives "23.97", and
            // "120.00" gives "120" because toPlainString avoids the "1.2E+2" form.
            BigDecimal captureRateDecimal = new BigDecimal(captureRate).setScale(2, RoundingMode.DOWN).stripTrailingZeros();
            captureRateText = context.getString(R.string.cinema_arch_rec_clip_fps_txt, captureRateDecimal.toPlainString());
        } catch (NumberFormatException e) {
            // Not a number: leave the text empty
        }
        return captureRateText;
    }

    /**
     * Holds the in-flight loaders of a row, so binding and recycling can reach them.
     */
    protected abstract static class BaseItemViewHolder extends RecyclerView.ViewHolder {

        public LazyLoader<Thumbnail> loader;
        public LazyLoader<ClipItem> captureRateLoader;

        public BaseItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected static class ClipItemViewHolder extends BaseItemViewHolder implements ItemClickHelper.Clickable {

        public final CheckableConstraintLayout frame;
        public final ImageView thumbnail;
        public final TextView selection_order;
        public final TextView title;
        public final TextView taken_date;
        public final TextView duration;
        public final ImageView flag;
        public final TextView look;
        public final TextView capture_fps;

        /**
         * Picks the large layout when the user's font scale exceeds 1.0 or the current density is
         * above the device's stable density; otherwise it uses the standard layout.
         */
        public static ClipItemViewHolder inflate(Context context, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            Resources res = context.getResources();
            Float userFontSize = res.getConfiguration().fontScale;
            int displaySize = res.getDisplayMetrics().densityDpi;
            // select view layout
            if (userFontSize > 1.0f || displaySize > DisplayMetrics.DENSITY_DEVICE_STABLE) {
                return new ClipItemViewHolder(inflater.inflate(R.layout.list_item_clip_for_large, parent, false));
            } else {
                return new ClipItemViewHolder(inflater.inflate(R.layout.list_item_clip, parent, false));
            }
        }

        private ClipItemViewHolder(View itemView) {
            super(itemView);
            // The inflated root must be a CheckableConstraintLayout, or this cast throws.
            frame = (CheckableConstraintLayout) itemView;
            thumbnail = itemView.findViewById(R.id.img_thumbnail);
            selection_order = itemView.findViewById(R.id.txt_selection_order);
            title = itemView.findViewById(R.id.txt_title);
            taken_date = itemView.findViewById(R.id.txt_taken_date);
            duration = itemView.findViewById(R.id.txt_duration);
            flag = itemView.findViewById(R.id.img_flag);
            look = itemView.findViewById(R.id.txt_look);
            capture_fps = itemView.findViewById(R.id.txt_capture_fps);
        }

        /**
         * The touch listener is ignored; clip rows take both clicks and long clicks.
         */
        @Override
        public void onBindListener(View.OnTouchListener touchListener, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        }
    }

    protected static class ScreenGrabItemViewHolder extends BaseItemViewHolder implements ItemClickHelper.Clickable {

        public final ImageView thumbnail;
        public final TextView number_of_items;

        public static ScreenGrabItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            return new ScreenGrabItemViewHolder(inflater.inflate(R.layout.list_item_project_screen_grab, parent, false));
        }

        private ScreenGrabItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_thumbnail);
            number_of_items = itemView.findViewById(R.id.txt_number_of_items);
        }

        /**
         * Screen-grab rows take only plain clicks; no long-click listener is set.
         */
        @Override
        public void onBindListener(View.OnTouchListener touchListener, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
        }
    }
}
