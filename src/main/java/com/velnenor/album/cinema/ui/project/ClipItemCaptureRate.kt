/*
 * Wraps a clip's capture-rate string as a memory-cache entry that always reports a size of 1.
 */
package com.velnenor.album.cinema.ui.project

import com.velnenor.cinemapro.common.util.project.MemoryCacheManager

data class ClipItemCaptureRate(@JvmField val captureRate: String) : MemoryCacheManager.Cacheable {
    override fun size(): Int {
        return CACHE_SIZE
    }

    companion object {
        private const val CACHE_SIZE = 1
    }
}
