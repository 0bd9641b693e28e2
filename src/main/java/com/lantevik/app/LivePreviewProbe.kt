/*
 * Fetches a live channel's HLS playlist and classifies it as LIVE, WAITING or UNKNOWN.
 * probeLivePreviewManifest reads the URL, follows the first variant of a master playlist one level
 * down, and passes the text to classifyLivePreviewManifest. Any fetch or parse failure yields
 * UNKNOWN.
 */
package com.lantevik.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun probeLivePreviewManifest(url: String): PreviewSignalStatus = withContext(Dispatchers.IO) {
    try {
        val base = URL(url)
        val first = readPlaylist(base) ?: return@withContext PreviewSignalStatus.UNKNOWN
        val variant = firstLivePreviewVariant(first)
        // A relative variant URI resolves against the original URL, and only one level is
        // followed.
        val finalText = if (variant != null) readPlaylist(URL(base, variant)) else first
        classifyLivePreviewManifest(finalText ?: return@withContext PreviewSignalStatus.UNKNOWN)
    } catch (_: Exception) {
        PreviewSignalStatus.UNKNOWN
    }
}

fun classifyLivePreviewManifest(manifest: String): PreviewSignalStatus {
    val lines = manifest.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    if (lines.firstOrNull() != HLS_SIGNATURE) return PreviewSignalStatus.UNKNOWN
    // A master playlist is not classified, so a variant that is itself a master playlist yields
    // UNKNOWN.
    if (lines.any { it.startsWith("#EXT-X-STREAM-INF", ignoreCase = true) }) return PreviewSignalStatus.UNKNOWN
    val segmentUris = buildList {
        var hasExtInf = false
        for (line in lines.drop(1)) {
            when {
                line.startsWith("#EXTINF:", ignoreCase = true) -> hasExtInf = true
                // A non-tag line counts as a segment only when it directly follows an #EXTINF tag.
                !line.startsWith("#") && hasExtInf -> {
                    add(line)
                    hasExtInf = false
                }
            }
        }
    }
    if (segmentUris.isEmpty()) return PreviewSignalStatus.UNKNOWN
    // Segments served from an "auth"/"tsauth" path are treated as a waiting placeholder, not live video.
    return if (segmentUris.any { uri ->
            val path = runCatching { URI(uri).path }.getOrNull() ?: uri.substringBefore('?')
            path.split('/').none {
                it.equals("auth", ignoreCase = true) ||
                    it.equals("tsauth", ignoreCase = true)
            }
        }) {
        PreviewSignalStatus.LIVE
    } else {
        PreviewSignalStatus.WAITING
    }
}

/**
 * Returns the first non-tag line after an #EXT-X-STREAM-INF tag, or null for a non-HLS or media
 * playlist.
 */
fun firstLivePreviewVariant(manifest: String): String? {
    val lines = manifest.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    if (lines.firstOrNull() != HLS_SIGNATURE) return null
    var sawVariant = false
    for (line in lines.drop(1)) {
        when {
            line.startsWith("#EXT-X-STREAM-INF:", ignoreCase = true) -> sawVariant = true
            sawVariant && !line.startsWith("#") -> return line
        }
    }
    return null
}

/**
 * Only http and https are fetched; a non-2xx status or any exception gives null, and the opened
 * connection is disconnected in finally.
 */
private fun readPlaylist(url: URL): String? {
    val protocol = url.protocol.lowercase(Locale.ROOT)
    if (protocol != "https" && protocol != "http") return null
    val connection = url.openConnection() as HttpURLConnection
    return try {
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "LanteVik/1.0 Android IPTV Player")
        connection.setRequestProperty("Accept", "application/vnd.apple.mpegurl, */*")
        connection.setRequestProperty("Cache-Control", "no-cache")
        if (connection.responseCode !in 200..299) return null
        // Reads at most 24 KiB, so a longer playlist is cut off and can lose its trailing
        // segments.
        val max = 24 * 1024
        val buffer = ByteArrayOutputStream(max)
        val chunk = ByteArray(4096)
        connection.inputStream.use { input ->
            while (buffer.size() < max) {
                // Each read is capped to the space left; after 20480 bytes, for example, at most
                // 4096 more are read, ending exactly at 24576.
                val read = input.read(chunk, 0, minOf(chunk.size, max - buffer.size()))
                if (read < 0) break
                buffer.write(chunk, 0, read)
            }
        }
        buffer.toString(Charsets.UTF_8.name())
    } catch (_: Exception) {
        null
    } finally {
        connection.disconnect()
    }
}

internal const val HLS_SIGNATURE = "#EXTM3U"
