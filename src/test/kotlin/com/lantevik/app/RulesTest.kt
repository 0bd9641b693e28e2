/*
 * Unit-checks the app's top-level rules under Robolectric: EPG now and next selection,
 * maybe-base64 decoding, catalog JSON parsing and name cleanup, duplicate removal, stream URL
 * building, the two disk caches, live preview manifest classification and live search matching.
 * Most tests call plain functions directly. The EPG test also runs a local HttpServer whose reply
 * is a variable that the epg helper sets before each fetch. The cache tests find the single file
 * written under noBackupFilesDir, then age or corrupt it and expect read to return null.
 */
package com.lantevik.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun epgNowNextChoosesCurrentAndNext() {
        // Stand-in: base64 titles decoded, the playing programme then the following one of the cycle.
        val cycle = listOf("Informativo Matinal", "Debate Abierto", "Titulares del Día")
        // Against the portal, the second item is the title after the first in the cycle, wrapping
        // from the last title back to the first.
        val live = fetchEpgNowNext(Stubs.portal.url, "demo", "demo123", "101").map { it.title }
        assertEquals(2, live.size)
        assertEquals(cycle[(cycle.indexOf(live[0]) + 1) % 3], live[1])

        var body = ""
        // Port 0 lets the system pick a free port; every request gets whatever body holds at that
        // moment, sent with its exact byte length.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> body.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            start()
        }
        val now = System.currentTimeMillis() / 1000
        // Offsets are seconds from now; a missing time is sent as an empty string, and now_playing
        // defaults to 0.
        fun slot(title: String, start: Long? = null, stop: Long? = null, playing: Int = 0) = JSONObject().put("title", title)
            .put("start_timestamp", start?.let { now + it } ?: "").put("stop_timestamp", stop?.let { now + it } ?: "").put("now_playing", playing)
        fun epg(vararg slots: JSONObject): List<EpgItem> {
            body = JSONObject().put("epg_listings", JSONArray(slots.toList())).toString()
            return fetchEpgNowNext("http://127.0.0.1:${server.address.port}/", "u", "p", "1")
        }
        fun titles(vararg slots: JSONObject) = epg(*slots).map { it.title }
        try {
            // The server's flag wins over the clock; next must start from now on (W already began).
            assertEquals(listOf("P", "F"), titles(slot("P", -3600, -1800, 1), slot("W", -600, 600), slot("F", 600, 1200)))
            // Without a flag: the slot holding now, in time order whatever the feed order.
            val items = epg(slot("N", 600, 1200), slot("C", -1200, 600), slot("O", -3600, -1200))
            // Start is formatted as local HH:mm from the start timestamp, here 1200 seconds before
            // now.
            assertEquals(listOf("C", "N"), items.map { it.title })
            assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((now - 1200) * 1000)), items[0].start)
            // Nothing on air: a blank placeholder, then the first upcoming one.
            assertEquals(listOf("", "F"), titles(slot("O", -3600, -1200), slot("L", 3600, 4200), slot("F", 600, 1200)))
            // No times at all: the first two in feed order.
            assertEquals(listOf("Z", "A"), titles(slot("Z"), slot("A"), slot("B")))
        } finally {
            // Stopping with no delay also runs when an assertion fails, so the port is always
            // released.
            server.stop(0)
        }
    }

    @Test
    fun decodeMaybeBase64() {
        assertEquals("Debate Abierto", decodeMaybeBase64(" RGViYXRlIEFiaWVydG8= "))
        assertEquals("Película", decodeMaybeBase64("Película"))
        // Valid base64 decoding to control bytes is kept as plain text.
        assertEquals("AAECAwQF", decodeMaybeBase64("AAECAwQF"))
    }

    @Test
    fun parseFiltersAndCleans() {
        // Entries with an empty id are dropped, as are names left blank after cleanup; pipes and
        // colons are removed, underscores become spaces, and letter case is kept.
        assertEquals(listOf(LiveCategory("2", "DEPORTES en vivo")),
            parseLiveCategories("""[{"category_id":"","category_name":"Sin id"},{"category_id":"1","category_name":"|:|"},{"category_id":"2","category_name":"| DEPORTES: en_vivo |"}]"""))
        assertEquals(listOf(VodCategory("10", "Acción")), parseVodCategories("""[{"category_id":"10","category_name":"Acción:"}]"""))
        // A numeric category_id is accepted and turned into a string.
        assertEquals(listOf(SeriesCategory("20", "Drama")), parseSeriesCategories("""[{"category_id":20,"category_name":"|Drama|"}]"""))
        // Dots and underscores in names become spaces, and an entry without stream_id is dropped.
        assertEquals(listOf(LiveChannel("101", "Noticias 24 HD", "1", "l")),
            parseLiveChannels("""[{"stream_id":101,"name":"Noticias_24.HD","category_id":"1","stream_icon":"l"},{"name":"Sin id"}]"""))
        // Runs of spaces collapse and the ends are trimmed; a missing extension becomes mp4, and
        // the entry whose name is only punctuation is dropped.
        assertEquals(listOf(VodItem("1001", "La Noche", "10", "mp4", "p")),
            parseVodItems("""[{"stream_id":1001,"name":" La   Noche ","category_id":"10","stream_icon":"p"},{"stream_id":1002,"name":"_._"}]"""))
        assertEquals(listOf(SeriesItem("2001", "Sombras del Puerto", "20", "c")),
            parseSeriesItems("""[{"series_id":2001,"name":"Sombras.del.Puerto","category_id":"20","cover":"c"}]"""))
    }

    @Test
    fun removeDuplicatesByNormalizedTitle() {
        // Differences in case, quality tags, language tags and year do not separate titles, so the
        // first of each group stays, in input order. Entries that normalize to blank are all kept.
        val names = listOf("La Noche Eterna", "La Noche Eterna (Latino) 2021", "LA NOCHE ETERNA [Dual] 1080p", "Marea Roja", "Marea Roja FHD", "MAREA ROJA UHD", "2021", "(2022)")
        // Blank normalized titles are never duplicates.
        assertEquals(listOf("La Noche Eterna", "Marea Roja", "2021", "(2022)"), names.removeDuplicates { normalizeTitle(it) })
    }

    @Test
    fun streamUrls() {
        val base = "http://p/live/a+b/p%26w/7"
        // Base and user are trimmed and the trailing slash dropped; a space becomes + and &
        // becomes %26. Live URLs try .m3u8, then .ts, then the bare URL.
        assertEquals(listOf("$base.m3u8", "$base.ts", base), buildLiveUrls(" http://p/ ", " a b ", "p&w", "7"))
        val movie = "http://p/movie/u/p/9"
        // A given extension goes first, with or without its dot; an empty extension puts .mp4
        // first; .ts is always last.
        assertEquals(listOf("$movie.mkv", "$movie.mp4", "$movie.ts"), buildMovieUrls("http://p", "u", "p", "9", ".mkv"))
        assertEquals(listOf("$movie.mp4", "$movie.mkv", "$movie.ts"), buildMovieUrls("http://p", "u", "p", "9", ""))
    }

    @Test
    fun catalogDiskCache() {
        // Keys ignore the portal's trailing slash and the user's spaces and case, so a read
        // spelled differently still finds the entry, while another section misses.
        CatalogDiskCache.write(context, "http://p/", "Demo", "live_streams", "[1]")
        // One account whatever the trailing slash or the user's case.
        assertEquals("[1]", CatalogDiskCache.read(context, "http://p", " demo ", "live_streams"))
        assertNull(CatalogDiskCache.read(context, "http://p", "demo", "vod_streams"))
        val file = File(context.noBackupFilesDir, "tvneo_catalog_cache").walk().single { it.isFile }
        // After 25 hours the entry is past the default age limit but still within
        // FALLBACK_MAX_AGE_MS.
        file.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L)
        assertNull(CatalogDiskCache.read(context, "http://p", "demo", "live_streams"))
        assertEquals("[1]", CatalogDiskCache.read(context, "http://p", "demo", "live_streams", CatalogDiskCache.FALLBACK_MAX_AGE_MS))
        // Content that is not gzip reads as null instead of throwing.
        file.writeText("not gzip")
        assertNull(CatalogDiskCache.read(context, "http://p", "demo", "live_streams"))
    }

    @Test
    fun catalogSnapshotCache() {
        val snapshot = ParsedCatalogSnapshot(
            listOf(LiveCategory("1", "Noticias")), listOf(LiveChannel("101", "Noticias 24", "1", "http://p/l.png")),
            listOf(VodCategory("10", "Acción")), listOf(VodItem("1001", "La Noche Eterna", "10", "mkv", "http://p/m.png")),
            listOf(SeriesCategory("20", "Drama")), listOf(SeriesItem("2001", "Sombras del Puerto", "20", "http://p/s.png")),
        )
        CatalogSnapshotCache.write(context, "http://p", "demo", snapshot)
        // The snapshot comes back as equal data even with a trailing slash and an uppercase user.
        assertEquals(snapshot, CatalogSnapshotCache.read(context, "http://p/", "DEMO"))
        val file = File(context.noBackupFilesDir, "tvneo_catalog_snapshot").walk().single { it.isFile }
        // Cutting the file down to 40 bytes makes read return null; a fresh write then also
        // expires after 25 hours.
        file.writeBytes(file.readBytes().copyOf(40))
        assertNull(CatalogSnapshotCache.read(context, "http://p", "demo"))
        CatalogSnapshotCache.write(context, "http://p", "demo", snapshot)
        file.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L)
        assertNull(CatalogSnapshotCache.read(context, "http://p", "demo"))
    }

    @Test
    fun livePreviewManifest() {
        // A media playlist whose last segment URI is left off; the line appended in each case
        // decides the result.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:3,\nauth/202/seg1.ts\n#EXTINF:3,\n"
        // The appended segment URI decides between WAITING and LIVE; text before #EXTM3U, or an
        // ENDLIST tag, gives UNKNOWN.
        assertEquals(PreviewSignalStatus.WAITING, classifyLivePreviewManifest(media + "http://h/TSAUTH/seg2.ts?t=1\n"))
        assertEquals(PreviewSignalStatus.LIVE, classifyLivePreviewManifest(media + "202/seg2.ts\n"))
        assertEquals(PreviewSignalStatus.UNKNOWN, classifyLivePreviewManifest("<html>\n#EXTM3U\n#EXTINF:3,\nseg.ts"))
        assertEquals(PreviewSignalStatus.UNKNOWN, classifyLivePreviewManifest("#EXTM3U\n#EXT-X-ENDLIST\nseg.ts\n"))
        // A master playlist counts as UNKNOWN; its first variant URI is returned with blank lines
        // skipped, and a media playlist has none.
        val master = "\n#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhigh.m3u8"
        assertEquals(PreviewSignalStatus.UNKNOWN, classifyLivePreviewManifest(master))
        assertEquals("low/index.m3u8", firstLivePreviewVariant(master))
        assertNull(firstLivePreviewVariant(media))
    }

    @Test
    fun liveSearchNormalization() {
        // Matching ignores case and accents, every word of the query must appear in the name,
        // commas split words, and a blank query matches any name.
        assertTrue(liveNameMatchesQuery("Fútbol Total", "FUTBOL"))
        assertTrue(liveNameMatchesQuery("Canal+ Informativo", "informativo, canal"))
        assertTrue(liveNameMatchesQuery("Cine Clásico", "  "))
        assertFalse(liveNameMatchesQuery("Fútbol Total", "futbol noticias"))
    }
}
