package com.lantevik.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log

private const val PERF_TAG = "TVNEO_PERF"

private fun perfLog(message: String) {
    Log.i(PERF_TAG, message)
}

private fun mergeCatalogBatchFailSafe(
    fresh: XtreamCatalogBatch,
    fallback: XtreamCatalogBatch?
): XtreamCatalogBatch {
    if (fallback == null) return fresh

    // Each of the six sections is chosen on its own. A non-empty fresh section always wins, and an
    // empty one takes the fallback's, so one batch can mix fresh and cached sections.
    return XtreamCatalogBatch(
        fresh.liveCategories.ifEmpty { fallback.liveCategories },
        fresh.liveChannels.ifEmpty { fallback.liveChannels },
        fresh.vodCategories.ifEmpty { fallback.vodCategories },
        fresh.vodItems.ifEmpty { fallback.vodItems },
        fresh.seriesCategories.ifEmpty { fallback.seriesCategories },
        fresh.seriesItems.ifEmpty { fallback.seriesItems }
    )
}

private fun countCatalogFallbackSections(
    fresh: XtreamCatalogBatch,
    fallback: XtreamCatalogBatch?
): Int {
    if (fallback == null) return 0
    // Counts only the sections the merge actually filled from the fallback, from 0 to 6. A section
    // empty in both is not counted.
    var count = 0
    if (fresh.liveCategories.isEmpty() && fallback.liveCategories.isNotEmpty()) count += 1
    if (fresh.liveChannels.isEmpty() && fallback.liveChannels.isNotEmpty()) count += 1
    if (fresh.vodCategories.isEmpty() && fallback.vodCategories.isNotEmpty()) count += 1
    if (fresh.vodItems.isEmpty() && fallback.vodItems.isNotEmpty()) count += 1
    if (fresh.seriesCategories.isEmpty() && fallback.seriesCategories.isNotEmpty()) count += 1
    if (fresh.seriesItems.isEmpty() && fallback.seriesItems.isNotEmpty()) count += 1
    return count
}

private fun readCachedCatalogBatch(
    context: Context,
    portal: String,
    user: String
): XtreamCatalogBatch? {
    val liveCategoriesJson = CatalogDiskCache.read(context, portal, user, "live_categories")
    val liveStreamsJson = CatalogDiskCache.read(context, portal, user, "live_streams")
    val vodCategoriesJson = CatalogDiskCache.read(context, portal, user, "vod_categories")
    val vodStreamsJson = CatalogDiskCache.read(context, portal, user, "vod_streams")
    val seriesCategoriesJson = CatalogDiskCache.read(context, portal, user, "series_categories")
    val seriesJson = CatalogDiskCache.read(context, portal, user, "series")

    // Returns null only when all six cache entries are missing. If any one exists, the missing
    // ones become empty lists.
    if (
        liveCategoriesJson == null &&
        liveStreamsJson == null &&
        vodCategoriesJson == null &&
        vodStreamsJson == null &&
        seriesCategoriesJson == null &&
        seriesJson == null
    ) {
        return null
    }

    return XtreamCatalogBatch(
        liveCategories = liveCategoriesJson?.let {
            safeParse { parseLiveCategories(it) }
        } ?: emptyList(),
        liveChannels = liveStreamsJson?.let {
            // Sorted case-insensitively, so "apple" and "Apple" order together.
            safeParse { parseLiveChannels(it) }
                .sortedBy { channel -> channel.name.lowercase() }
        } ?: emptyList(),
        vodCategories = vodCategoriesJson?.let {
            safeParse { parseVodCategories(it) }
        } ?: emptyList(),
        vodItems = vodStreamsJson?.let {
            // Items whose normalized titles match are reduced to one.
            safeParse { parseVodItems(it) }.removeDuplicates { item -> item.name.normalizeTitle() }
        } ?: emptyList(),
        seriesCategories = seriesCategoriesJson?.let {
            safeParse { parseSeriesCategories(it) }
        } ?: emptyList(),
        seriesItems = seriesJson?.let {
            safeParse { parseSeriesItems(it) }.removeDuplicates { item -> item.name.normalizeTitle() }
        } ?: emptyList()
    )
}

private fun fetchCatalogPayload(
    context: Context,
    portal: String,
    user: String,
    cacheName: String,
    url: String,
    cacheWriteLock: Any,
    isLoadCurrent: () -> Boolean
): String? {
    val startedAt = SystemClock.elapsedRealtime()
    // A superseded load returns null at once, without touching the network or the cache.
    if (!isLoadCurrent()) {
        perfLog("event=stale_fetch_skipped catalog=$cacheName")
        return null
    }

    // An exception from httpGet and a blank body both count as failure, so either falls through to
    // the cached copy below.
    return runCatching { httpGet(url) }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?.also {
            synchronized(cacheWriteLock) {
                // Rechecked under the lock because this load may have been superseded during the
                // request; a stale response must not overwrite the cache that a newer load writes.
                if (isLoadCurrent()) {
                    CatalogDiskCache.write(context, portal, user, cacheName, it)
                } else {
                    perfLog("event=stale_cache_write_skipped catalog=$cacheName")
                }
            }
            perfLog("catalog=$cacheName source=network ms=${SystemClock.elapsedRealtime() - startedAt}")
        }
        // Network failed or returned nothing: fall back to a cached copy up to a week old.
        ?: CatalogDiskCache.read(context, portal, user, cacheName, 7L * 24L * 60L * 60L * 1000L)
            ?.also {
                perfLog("catalog=$cacheName source=fallback_cache ms=${SystemClock.elapsedRealtime() - startedAt}")
            }
            ?: run {
                perfLog("catalog=$cacheName source=none ms=${SystemClock.elapsedRealtime() - startedAt}")
                null
            }
}

fun isAndroidTv(context: Context): Boolean {
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}
