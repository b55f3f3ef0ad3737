package com.velnenor.cinemapro.common.util.project;

import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * This class can be used to keep an object in memory like a cache.<br>
 * Caller can keep an object in this cache even if the activity destroyed.
 * When using this class, caller object must implement {@link Cacheable}.
 */

public class MemoryCacheManager {

    /** The LruCache instance */
    private final LruCache<String, Cacheable> mMemoryCache;

    /**
     * A fraction of Runtime.maxMemory(), not a percentage: 0.2 means one fifth.
     */
    private static final float DEFAULT_CACHE_SIZE_IN_PERCENT = 0.2F;
    private static final String DEFAULT_RETAIN_FRAGMENT_TAG = "mem_cache_manager_default_storage";

    /**
     * Create and return an instance.
     * The instance will be retained as a fragment of a FragmentActivity.
     * Use {@link #DEFAULT_RETAIN_FRAGMENT_TAG} for the tag of the fragment.
     * If there are retained cache in the fragment, return it.
     *
     * @param activity
     * the current activity
     * @return a MemoryCacheManager instance
     */
    public static MemoryCacheManager getInstance(FragmentActivity activity) {
        return getInstance(activity, DEFAULT_RETAIN_FRAGMENT_TAG);
    }

    /**
     * Create and return an instance.
     * The instance will be retained as a fragment of a FragmentActivity.
     * The tag of the fragment is decided by the parameter.
     * If there are retained cache in the fragment, return it.
     *
     * @param activity
     * the current activity
     * @param fragmentTag
     * the tag of the fragment
     * @return a MemoryCacheManager instance
     */
    public static MemoryCacheManager getInstance(FragmentActivity activity, String fragmentTag) {
        return getInstance(activity, fragmentTag, Config.getDefault());
    }


    /**
     * Create and return an instance.
     * The instance will be retained as a fragment of a FragmentActivity.
     * The tag of the fragment is decided by the parameter.
     * If there are retained cache in the fragment, return it.<br>
     * The cache size will be limited by the parameter.
     *
     * @param activity
     * the current activity
     * @param fragmentTag
     * the tag of the fragment
     * @param config
     * a Config instance
     * @return a MemoryCacheManager instance
     */
    public static MemoryCacheManager getInstance(FragmentActivity activity, String fragmentTag, Config config) {
        RetainFragment retainFragment = getRetainFragment(
                activity.getSupportFragmentManager(), fragmentTag);
        // An existing retained cache is returned as is. config only applies when a new manager is
        // created, so a later call with a different size has no effect.
        MemoryCacheManager cacheManager = retainFragment.getCache();
        if (cacheManager == null) {
            cacheManager = new MemoryCacheManager(config);
            retainFragment.setCache(cacheManager);
        }
        return cacheManager;
    }

    /**
     * Return the RetainFragment with the tag, adding a new one if not found.
     *
     * @param fm
     * the current FragmentManager.
     * @param cacheFragmentTag
     * the tag of the fragment
     * @return the RetainFragment
     */
    private static RetainFragment getRetainFragment(FragmentManager fm, String cacheFragmentTag) {

        // The tagged fragment is cast directly, so a fragment of another type under the same tag
        // throws ClassCastException.
        RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(cacheFragmentTag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            FragmentTransaction ft = fm.beginTransaction();
            // The commit runs later, so the new instance is returned directly rather than looked
            // up again. commitAllowingStateLoss allows adding it even after the activity state has
            // been saved.
            ft.add(retainFragment, cacheFragmentTag).commitAllowingStateLoss();
        }
        return retainFragment;
    }

    /**
     * Class of the configuration of MemoryCacheManager
     */
    public static class Config {
        /**
         * Cache size. Unit is kilobytes.
         */
        public int size;

        /**
         * Set cache size in percent of the JVM memory size.
         *
         * @param percent
         * percent in float unit
         */
        public void setSizeInPercent(float percent) {
            Runtime instance = Runtime.getRuntime();
            // Result is in kilobytes. For example, a maxMemory of 268435456 bytes × 0.2 / 1024 =
            // 52428.8, which rounds to 52429.
            size = Math.round(instance.maxMemory() * percent / 1024f);
        }

        /**
         * Return a desired default configuration.
         * @return a configuration instance
         */
        public static Config getDefault() {
            Config config = new Config();
            config.setSizeInPercent(DEFAULT_CACHE_SIZE_IN_PERCENT);
            return config;
        }
    }


    /**
     * Create a MemoryCacheManager with the configuration passed by the param.
     * The size of LruCache is set by the param.
     *
     * @param config
     * cache configuration
     */
    private MemoryCacheManager(Config config) {
        // The capacity is in kilobytes, and sizeOf uses Cacheable.size(), which must use the same
        // unit. LruCache requires that value to be non-negative and unchanged while the entry is
        // cached.
        mMemoryCache = new LruCache<String, Cacheable>(config.size) {
            @Override
            protected int sizeOf(String key, Cacheable value) {
                return value.size();
            }
        };
    }

    /**
     * Put an object to the cache.<br>
     * An instance of Cacheable class is written in the cache.
     * It will be retrieved by {@link #get(String)}.
     *
     * @param key
     * the key of an object
     * @param object
     * a Cacheable instance
     */
    public void put(String key, Cacheable object) {
        // LruCache rejects null keys and values with NullPointerException, so nulls are ignored
        // here instead.
        if (key == null || object == null) {
            return;
        }
        mMemoryCache.put(key, object);
    }

    /**
     * Retrieve an object from the cache.
     * If not found, return null.
     *
     * @param key
     * The key of an object.
     * @return a Cacheable instance
     */
    public Cacheable get(String key) {
        if (key == null) {
            return null;
        }
        return mMemoryCache.get(key);
    }

    /**
     * Remove and return an object from the cache.
     * If not found, return null.
     *
     * @param key
     * The key of an object.
     * @return a Cacheable instance
     */
    public Cacheable remove(String key) {
        if (key == null) {
            return null;
        }
        return mMemoryCache.remove(key);
    }

    /**
     * Clear the cache contents.
     */
    public void clear() {
        mMemoryCache.evictAll();
    }

    /**
     * Cacheable interface which objects putin this cache must implement.<br>
     */
    public static interface Cacheable {
        /**
         * Return the memory size. Unit must be kilobyte.
         * @return the memory size in integer type.
         */
        int size();
    }

    /**
     * Fragment for holding cache.
     */
    public static class RetainFragment extends Fragment {

        private MemoryCacheManager mCache;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Keeps this fragment, and with it mCache, across activity recreation on configuration
            // changes.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            // With a retained instance, this runs when the fragment is finally destroyed, not on
            // each recreation.
            if (mCache != null) {
                mCache.clear();
            }
            super.onDestroy();
        }

        @Override
        public void onLowMemory() {
            // Entries are dropped under memory pressure, but the manager itself stays usable.
            if (mCache != null) {
                mCache.clear();
            }
            super.onLowMemory();
        }

        /**
         * Set an instance to mCache.
         * @param cacheManager
         * a MemoryCacheManager instance
         */
        public void setCache(MemoryCacheManager cacheManager) {
            mCache = cacheManager;
        }

        /**
         * Return mCache.
         * @return the MemoryCacheManager instance. This may be `null`.
         */
        public MemoryCacheManager getCache() {
            return mCache;
        }
    }
}
