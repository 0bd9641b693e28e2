/*
 * Renders each catalog screen composable inside MainActivity with data fetched from the
 * Stubs.portal player API. It then checks counts, chip and search filters, and the intent each tap
 * starts. Movies and series are deduplicated by normalized title, so counts match what the app
 * shows. Each started intent is taken from Robolectric's shadow application and compared by target
 * class and extras. MosaicColumnCountTest checks mosaicColumnCount against widths and phone modes.
 */
package com.lantevik.app

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lantevik.app.ui.theme.LanteVikTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, Películas, Series and Mi Lista, each set as MainActivity's content (after its DistributionGuard ran) with the stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class CatalogScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val applier = SnapshotApplier()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val portal get() = Stubs.portal.url

    /**
     * Uses the demo credentials for every player_api action.
     */
    private fun api(action: String) = httpGet("$portal/player_api.php?username=demo&password=demo123&action=$action")
    // As loadVodItems / loadSeriesItems build them.
    private fun movies() = parseVodItems(api("get_vod_streams")).removeDuplicates { normalizeTitle(it.name) }
    private fun series() = parseSeriesItems(api("get_series")).removeDuplicates { normalizeTitle(it.name) }

    // MainActivity already holds the launcher's content: replace it (rule.setContent refuses).
    private fun show(content: @Composable () -> Unit) {
        // Runs on the UI thread and wraps the content in LanteVikTheme, then waits until
        // composition is idle.
        rule.runOnUiThread { rule.activity.setContent { LanteVikTheme { content() } } }
        rule.waitForIdle()
    }

    private fun assertStarted(cls: Class<*>, vararg extras: Pair<String, Any?>) {
        // Each call consumes one started intent, so every tap must be followed by exactly one
        // check.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        // The extra's key doubles as the assertion message.
        extras.forEach { (key, value) -> assertEquals(key, value, intent.extras?.get(key)) }
    }

    /**
     * Extras a movie tile must send: credentials, id, title, a poster under /posters/<id>.png and
     * the file extension.
     */
    private fun movieExtras(id: String, title: String, ext: String) = arrayOf(
        "portal" to portal, "user" to "demo", "pass" to "demo123", "movie_id" to id, "title" to title,
        "poster" to "$portal/posters/$id.png", "extension" to ext
    )

    /**
     * The series name goes under both "name" and "series_name", with the cover under
     * /covers/<id>.png.
     */
    private fun seriesExtras(id: String, name: String) = arrayOf(
        "portal" to portal, "user" to "demo", "pass" to "demo123", "series_id" to id, "name" to name,
        "series_name" to name, "poster" to "$portal/covers/$id.png"
    )

    @Test
    fun homeShowsCountsRowsAndOpensSectionsDetailsAndContinueWatching() {
        val live = parseLiveChannels(api("get_live_streams"))
        val vod = movies()
        val shows = series()
        // Records every section the home screen asks to open, in order.
        val opened = mutableListOf<Section>()
        show { HomeGothicScreen(live.size, vod.size, shows.size, shows, vod, portal, "demo", "demo123", { opened += it }) }
        rule.onAllNodesWithText("5").assertCountEquals(2) // 5 channels, 5 movies (1002 collapsed)
        // The series count.
        rule.onNodeWithText("3").assertExists()
        listOf("Top 10 películas", "Top 10 series", "Películas", "Series").forEach { rule.onNodeWithText(it).assertExists() }
        // Ranks: #1-#3 in both top-10 rows, #4-#5 only among the movies.
        rule.onAllNodesWithText("#3").assertCountEquals(2)
        rule.onAllNodesWithText("#5").assertCountEquals(1)
        rule.onAllNodesWithText("#6").assertCountEquals(0)
        // Every title once in its top-10 row and once in its poster row.
        (vod.map { it.name } + shows.map { it.name }).forEach { rule.onAllNodesWithText(it).assertCountEquals(2) }

        rule.onNodeWithText("VER LIVE").performClick()
        rule.onNodeWithText("EXPLORAR SERIES").performClick()
        // Each button requested its own section, LIVE first and then SERIES.
        assertEquals(listOf(Section.LIVE, Section.SERIES), opened)

        // performScrollTo moves only the closest scroller (the LazyRow): bring the rows on screen by their Column.
        rule.onNodeWithText("Series").performScrollTo()
        rule.onAllNodesWithText("Ciudad de Ceniza")[1].performClick()
        // The tile opens the detail with the parsed extension mkv.
        assertStarted(MovieDetailActivity::class.java, *movieExtras("1003", "Ciudad de Ceniza", "mkv"))
        rule.onAllNodesWithText("Los Vecinos")[0].performClick()
        assertStarted(SeriesDetailActivity::class.java, *seriesExtras("2002", "Los Vecinos"))

        // The player saved Ciudad de Ceniza part way, from its second candidate url.
        rule.onNodeWithText("Continuar viendo").assertDoesNotExist()
        // An mp4 url although the movie's extension is mkv; the player is expected to resume from
        // exactly this url.
        val saved = "$portal/movie/demo/demo123/1003.mp4"
        // The url is stored encrypted with SecureStore, next to title and position (42 000 ms)
        // under keys suffixed with the movie id.
        app.getSharedPreferences("continue_watching", 0).edit()
            .putString("last_movie_id", "1003")
            .putString("movie_url_1003", SecureStore.encrypt(saved))
            .putString("movie_title_1003", "Ciudad de Ceniza")
            .putLong("movie_pos_1003", 42_000L)
            .commit()
        // The row appears after the preferences write alone, without setting new content.
        rule.onNodeWithText("Continuar viendo").assertExists()
        rule.onNodeWithText("Película").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // The saved url is the first candidate handed to the player.
        assertEquals(saved, intent.getStringArrayListExtra("urls")?.first())
        assertEquals(42_000L, intent.getLongExtra("resume_position", 0L))
        assertEquals("movie", intent.getStringExtra("content_type"))
        assertEquals("1003", intent.getStringExtra("movie_id"))
    }

    @Test
    fun moviesChipAndSearchNarrowTheGridAndATileOpensItsDetail() {
        val categories = parseVodCategories(api("get_vod_categories"))
        val vod = movies()
        show { MoviesScreen(portal, "demo", "demo123", categories, vod) }
        rule.onNodeWithText("5 títulos disponibles").assertExists()
        // The Drama chip narrows the 5 titles to 3.
        rule.onNodeWithText("Drama").performClick()
        rule.onNodeWithText("3 títulos disponibles").assertExists()
        // Upper-case "MAREA" still finds "Marea Roja", so search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("MAREA")
        rule.onNodeWithText("1 títulos disponibles").assertExists()
        rule.onNodeWithText("El Último Tren").assertDoesNotExist()
        rule.onNodeWithText("Marea Roja").performClick()
        assertStarted(MovieDetailActivity::class.java, *movieExtras("1005", "Marea Roja", "mkv"))
    }

    @Test
    fun seriesChipAndSearchNarrowTheGridAndATileOpensItsDetail() {
        val categories = parseSeriesCategories(api("get_series_categories"))
        show { SeriesScreen(categories, series(), portal, "demo", "demo123") }
        rule.onNodeWithText("3 series disponibles").assertExists()
        rule.onNodeWithText("Drama").performClick()
        rule.onNodeWithText("2 series disponibles").assertExists()
        rule.onNodeWithText("Los Vecinos").assertDoesNotExist()
        // Lower-case "norte" matches "Frontera Norte" inside the Drama filter, which stays
        // applied.
        rule.onNode(hasSetTextAction()).performTextInput("norte")
        rule.onNodeWithText("1 series disponibles").assertExists()
        rule.onNodeWithText("Frontera Norte").performClick()
        assertStarted(SeriesDetailActivity::class.java, *seriesExtras("2003", "Frontera Norte"))
    }

    @Test
    fun miListaEmptyThenFavouritesInTheirSectionsAndTheChannelPlaysLive() {
        // Held in state so the channel list can change after the screen is shown.
        val channels = mutableStateOf(emptyList<LiveChannel>())
        val vod = movies()
        val shows = series()
        show { FavoriteScreen(portal, "demo", "demo123", channels.value, vod, shows) }
        rule.onNodeWithText("Tu lista está vacía").assertExists()

        // Favorites are boolean keys movie_<id> and series_<id> in their own preference files.
        app.getSharedPreferences("movie_favorites", 0).edit().putBoolean("movie_1003", true).commit()
        app.getSharedPreferences("series_favorites", 0).edit().putBoolean("series_2002", true).commit()
        channels.value = parseLiveChannels(api("get_live_streams")).filter { it.id == "201" }
        rule.onNodeWithText("Tu lista está vacía").assertDoesNotExist()
        // One channel, one movie and one series make 3 favorites.
        rule.onNodeWithText("3 favoritos • TV, películas y series").assertExists()
        listOf("TV EN VIVO", "Fútbol Total", "PELÍCULAS", "Ciudad de Ceniza", "SERIES", "Los Vecinos")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // Only favorited titles appear; this movie was never marked.
        rule.onNodeWithText("Marea Roja").assertDoesNotExist()

        rule.onNodeWithText("Fútbol Total").performClick()
        // A live channel plays from three candidate urls in order: m3u8, ts, then the bare stream
        // path.
        assertStarted(
            PlayerActivity::class.java,
            "urls" to arrayListOf("$portal/live/demo/demo123/201.m3u8", "$portal/live/demo/demo123/201.ts", "$portal/live/demo/demo123/201"),
            "name" to "Fútbol Total", "content_type" to "live"
        )
        rule.onNodeWithText("Ciudad de Ceniza").performClick()
        assertStarted(MovieDetailActivity::class.java, *movieExtras("1003", "Ciudad de Ceniza", "mkv"))
        rule.onNodeWithText("Los Vecinos").performClick()
        assertStarted(SeriesDetailActivity::class.java, *seriesExtras("2002", "Los Vecinos"))
    }
}

class MosaicColumnCountTest {
    @Test
    fun mosaicColumnsFollowWidthAndPhoneMode() {
        // A width of 960 gives 7 columns and 490 gives 4. landscapePhone drops 490 to 3, and
        // portraitPhone gives 2 even at 1280. A width of 0 still gets 2, and 4000 gets 9.
        assertEquals(7, mosaicColumnCount(960, portraitPhone = false, landscapePhone = false))
        assertEquals(4, mosaicColumnCount(490, portraitPhone = false, landscapePhone = false))
        assertEquals(3, mosaicColumnCount(490, portraitPhone = false, landscapePhone = true)) // wider tiles
        assertEquals(2, mosaicColumnCount(1280, portraitPhone = true, landscapePhone = false))
        assertEquals(2, mosaicColumnCount(0, portraitPhone = false, landscapePhone = false))
        assertEquals(9, mosaicColumnCount(4000, portraitPhone = false, landscapePhone = false))
    }
}
