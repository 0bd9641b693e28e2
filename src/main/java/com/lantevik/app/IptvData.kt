/*
 * Fetches and parses JSON from an IPTV portal's player_api.php endpoint. httpGet performs each
 * request, and the parse functions turn category and stream arrays into model lists with cleaned
 * names. fetchEpgNowNext wraps each programme listing in a Slot that holds the parsed start and
 * end times, sorts the slots and picks the current and next programme; displayItem then rewrites
 * their times as local HH:mm. decodeMaybeBase64 decodes fields that look like Base64 text, and the
 * title helpers, removeDuplicates and safeParse support comparing and combining parsed lists.
 */
package com.lantevik.app

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val MULTISPACE_REGEX = Regex("\\s+")
/**
 * Matches only standalone four-digit numbers from 2000 to 2099.
 */
private val YEAR_REGEX = Regex("\\b20\\d{2}\\b")
/**
 * Keeps lowercase ASCII letters, digits, the Spanish accented vowels, ñ and spaces; since it runs
 * after lowercase(), uppercase input is not lost.
 */
private val NORMALIZED_TITLE_CHARS_REGEX = Regex("[^a-z0-9áéíóúñ ]")

/**
 * startMs and endMs are null when a listing has no usable numeric or date timestamp.
 */
private data class Slot(
    val item: EpgItem,
    val startMs: Long?,
    val endMs: Long?,
    val nowPlaying: Boolean
)

// Values above 1e11 are already milliseconds; smaller ones are treated as seconds.
private fun epochMillis(value: String): Long? {
    val raw = value.trim().toLongOrNull() ?: return null
    if (raw <= 0) return null
    // For example, 1700000000 becomes 1700000000000, while 1700000000000 is already above the
    // threshold and is returned unchanged.
    return if (raw > 100_000_000_000L) raw else raw * 1000L
}

/**
 * Tries each pattern in order, and the first one that parses wins; times are read in the device's
 * default time zone.
 */
private fun dateMillis(value: String): Long? {
    val clean = value.trim()
    if (clean.isBlank()) return null
    val formats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMddHHmmss")
    for (pattern in formats) {
        try {
            val fmt = SimpleDateFormat(pattern, Locale.US)
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            fmt.isLenient = false
            val parsed = fmt.parse(clean)
            if (parsed != null) return parsed.time
        } catch (_: Exception) {
        }
    }
    return null
}

/**
 * The numeric keys are checked in array order, and the first valid epoch wins; the date-string key
 * is only a fallback.
 */
private fun firstTime(listing: JSONObject, numericKeys: Array<String>, dateKey: String): Long? {
    for (key in numericKeys) {
        val millis = epochMillis(listing.optString(key, ""))
        if (millis != null) return millis
    }
    return dateMillis(listing.optString(dateKey, ""))
}

private fun localClock(millis: Long?, fallback: String): String {
    // Without a parsed time, the provider's raw string is kept as is.
    if (millis == null) return fallback
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
}

private fun displayItem(slot: Slot): EpgItem = slot.item.copy(
    start = localClock(slot.startMs, slot.item.start),
    end = localClock(slot.endMs, slot.item.end)
)

/**
 * Returns the current programme and, if there is one, the next; when nothing is on now it returns
 * an empty placeholder plus the upcoming programme. Any network or JSON error yields an empty
 * list.
 */
fun fetchEpgNowNext(portal: String, user: String, pass: String, streamId: String): List<EpgItem> {
    try {
        val query = "player_api.php?username=${URLEncoder.encode(user.trim(), "UTF-8")}&password=${URLEncoder.encode(pass.trim(), "UTF-8")}&action=get_short_epg&stream_id=$streamId&limit=12"
        val url = portal.trim().removeSuffix("/") + "/" + query
        val response = httpGet(url)
        val listings = JSONObject(response).optJSONArray("epg_listings") ?: JSONArray()
        val slots = mutableListOf<Slot>()
        for (i in 0 until listings.length()) {
            val listing = listings.optJSONObject(i) ?: continue
            val item = EpgItem(
                decodeMaybeBase64(listing.optString("title", "Sin título")),
                decodeMaybeBase64(listing.optString("description", "")),
                listing.optString("start", ""),
                listing.optString("end", "")
            )
            val startMs = firstTime(listing, arrayOf("start_timestamp", "start_ts"), "start")
            val endMs = firstTime(listing, arrayOf("stop_timestamp", "end_timestamp", "stop_ts", "end_ts"), "end")
            val rawNowPlaying = listing.optString("now_playing", "")
            // now_playing may arrive as a JSON boolean, as "1" or as "true", so all three forms
            // are accepted.
            val nowPlaying = listing.optBoolean("now_playing", false) || rawNowPlaying.trim() == "1" || rawNowPlaying.trim().equals("true", ignoreCase = true)
            slots += Slot(item, startMs, endMs, nowPlaying)
        }
        if (slots.isEmpty()) return emptyList()
        val hasTiming = slots.any { it.startMs != null || it.endMs != null }
        // With no timing at all, the first two listings are returned in provider order, with raw
        // times.
        if (!hasTiming) return slots.take(2).map { it.item }
        // Slots with no start sort after timed ones, because Long.MAX_VALUE stands in for a
        // missing time.
        val sorted = slots.sortedWith(compareBy<Slot> { it.startMs ?: Long.MAX_VALUE }.thenBy { it.endMs ?: Long.MAX_VALUE })
        val now = System.currentTimeMillis()
        // The chosen slot is the first flagged slot, else the first slot whose window contains
        // now, else the first slot that ends after now and has a past or unknown start. For
        // example, with now at 1000 and no flags, a slot spanning 900 to 1100 is picked by the
        // second rule.
        val activeIndex = sorted.indexOfFirst { it.nowPlaying }.takeIf { it >= 0 } ?: sorted.indexOfFirst { s ->
            val start = s.startMs
            val end = s.endMs
            start != null && end != null && now >= start && now < end
        }.takeIf { it >= 0 } ?: sorted.indexOfFirst { s ->
            val end = s.endMs
            end != null && end > now && (s.startMs == null || s.startMs <= now)
        }.takeIf { it >= 0 }
        if (activeIndex != null) {
            val current = displayItem(sorted[activeIndex])
            // Slots after the current one that already started, such as overlaps, are skipped; a
            // slot with an unknown start still counts as next.
            val next = sorted.drop(activeIndex + 1).firstOrNull { s -> s.startMs == null || s.startMs >= now }?.let(::displayItem)
            return if (next != null) listOf(current, next) else listOf(current)
        }
        val upcoming = sorted.firstOrNull { s -> s.startMs != null && s.startMs > now }?.let(::displayItem)
        // The blank item keeps the upcoming programme at index 1, the same position a next
        // programme has when a current one exists.
        return if (upcoming != null) listOf(EpgItem("", "", "", ""), upcoming) else emptyList()
    } catch (_: Exception) {
        return emptyList()
    }
}

fun decodeMaybeBase64(value: String): String {
    val clean = value.trim()
    // Only trimmed strings of at least 8 characters, with a length that is a multiple of 4 and
    // only the Base64 alphabet plus up to two '=', are tried; anything else is returned trimmed.
    if (clean.length < 8 || clean.length % 4 != 0 || !clean.matches(Regex("^[A-Za-z0-9+/]+={0,2}$"))) return clean
    return try {
        val bytes = Base64.decode(clean, Base64.DEFAULT)
        val decoded = String(bytes, Charsets.UTF_8).trim()
        // Plain words that happen to fit the alphabet usually decode to invalid UTF-8 or control
        // characters, so in that case the original text is kept.
        val isBinary = decoded.contains('\uFFFD') || decoded.any { it.code < 32 && it != '\n' && it != '\r' && it != '\t' }
        if (!isBinary && decoded.isNotBlank()) decoded else clean
    } catch (_: Exception) {
        clean
    }
}

@Throws(IOException::class)
fun httpGet(urlString: String): String {
    // A non-2xx status throws IOException("HTTP code"), and the finally block disconnects on both
    // success and failure.
    val connection = URL(urlString).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 25000
        connection.readTimeout = 25000
        connection.setRequestProperty("User-Agent", "LanteVik/1.0 Android IPTV Player")
        connection.setRequestProperty("Accept", "application/json,text/plain,*/*")
        val code = connection.responseCode
        if (code !in 200..299) throw IOException("HTTP $code")
        return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

/**
 * JSONArray and getJSONObject throw on malformed input, which aborts the whole parse; entries
 * whose id or cleaned name is blank are dropped.
 */
fun parseLiveCategories(response: String): List<LiveCategory> {
    val arr = JSONArray(response)
    return (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        LiveCategory(obj.optString("category_id"), cleanCategoryName(obj.optString("category_name")))
    }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
}

fun parseLiveChannels(response: String): List<LiveChannel> {
    val arr = JSONArray(response)
    return (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        LiveChannel(obj.optString("stream_id"), cleanTitle(obj.optString("name")), obj.optString("category_id"), obj.optString("stream_icon"))
    }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
}

fun parseVodCategories(response: String): List<VodCategory> {
    val arr = JSONArray(response)
    return (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        VodCategory(obj.optString("category_id"), cleanCategoryName(obj.optString("category_name")))
    }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
}

/**
 * container_extension defaults to "mp4" only when the key is absent.
 */
fun parseVodItems(response: String): List<VodItem> {
    val arr = JSONArray(response)
    return (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        VodItem(obj.optString("stream_id"), cleanTitle(obj.optString("name")), obj.optString("category_id"), obj.optString("container_extension", "mp4"), obj.optString("stream_icon"))
    }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
}

fun parseSeriesCategories(response: String): List<SeriesCategory> {
    val arr = JSONArray(response)
    return (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        SeriesCategory(obj.optString("category_id"), cleanCategoryName(obj.optString("category_name")))
    }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
}

fun parseSeriesItems(response: String): List<SeriesItem> {
    val arr = JSONArray(response)
    return (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        SeriesItem(obj.optString("series_id"), cleanTitle(obj.optString("name")), obj.optString("category_id"), obj.optString("cover"))
    }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
}

/**
 * Turns any exception from the block into an empty list, so one bad response does not fail its
 * caller.
 */
fun <T> safeParse(block: () -> List<T>): List<T> = try { block() } catch (_: Exception) { emptyList() }
/**
 * Keeps the first item for each key and preserves order; items with a blank key are always kept
 * and never count as duplicates.
 */
fun <T> List<T>.removeDuplicates(keySelector: (T) -> String): List<T> {
    val seen = HashSet<String>()
    return filter { item -> val k = keySelector(item); if (k.isBlank()) true else seen.add(k) }
}

/**
 * For example, "The_Big.Show" becomes "The Big Show".
 */
fun cleanTitle(title: String): String = title
    .replace("_", " ")
    .replace(".", " ")
    .replace(MULTISPACE_REGEX, " ")
    .trim()

/**
 * Pipes and colons are removed without inserting a space, so "|ES| Deportes" becomes "ES Deportes"
 * but "ES:News" becomes "ESNews".
 */
fun cleanCategoryName(name: String): String = name
    .replace("|", "")
    .replace(":", "")
    .replace("_", " ")
    .replace(MULTISPACE_REGEX, " ")
    .trim()

/**
 * These are plain substring removals, so they also cut inside words. "dual audio" is removed whole
 * before the shorter "dual", and "fhd" and "uhd" before "hd".
 */
fun normalizeTitle(title: String): String = title.lowercase()
    .replace("(dual)", "")
    .replace("[dual]", "")
    .replace("dual audio", "")
    .replace("dual", "")
    .replace("latino", "")
    .replace("castellano", "")
    .replace("subtitulado", "")
    .replace("sub", "")
    .replace("720p", "")
    .replace("1080p", "")
    .replace("2160p", "")
    .replace("fhd", "")
    .replace("uhd", "")
    .replace("hd", "")
    .replace("4k", "")
    .replace("8k", "")
    .replace(YEAR_REGEX, "")
    .replace(NORMALIZED_TITLE_CHARS_REGEX, "")
    .replace(MULTISPACE_REGEX, " ")
    .trim()
