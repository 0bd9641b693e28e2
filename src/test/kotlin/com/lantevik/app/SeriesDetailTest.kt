/*
 * Drives the series detail screen under Robolectric against the shared portal stub server,
 * launching SeriesDetailActivity with the same extras the series list passes. One test follows the
 * whole path: episodes of both seasons appear, the my-list button saves a favorite flag, and
 * tapping an episode starts PlayerActivity with that episode's URL and a JSON queue of the later
 * episodes. The player then fetches the file and stores encrypted continue-watching state for the
 * series. The second test checks the message shown for an id with no episodes.
 */
package com.lantevik.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeriesDetailTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Image and effect results reach this screen through snapshot writes, so this rule keeps them
     * applied on the main looper.
     */
    @get:Rule
    val applier = SnapshotApplier()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Touching Stubs.portal starts the Python server on first use in this JVM; url is the text
     * after the first space of its first output line.
     */
    private val p = Stubs.portal.url

    /** As SeriesScreen starts it. */
    private fun open(id: String, name: String) = ActivityScenario.launch<SeriesDetailActivity>(
        Intent(app, SeriesDetailActivity::class.java).putExtra("portal", p).putExtra("user", "demo").putExtra("pass", "demo123")
            .putExtra("series_id", id).putExtra("name", name).putExtra("series_name", name).putExtra("poster", "$p/covers/$id.png")
    )

    /**
     * Returns a Boolean instead of asserting, so callers wrap it in assertTrue; it pumps the main
     * looper for up to ten seconds until a node with exactly this text exists.
     */
    private fun shown(text: String) = idleUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun seasonsEpisodesMyListAndPlay() {
        open("2001", "Sombras del Puerto")
        // Episode data loads asynchronously, so the test waits for one title first and then checks
        // the rest with plain assertExists.
        assertTrue(shown("Faro Apagado"))
        listOf("Temporada 1", "El Muelle", "Marea Baja", "La Carga", "Temporada 2", "Regreso").forEach { rule.onNodeWithText(it).assertExists() }

        // The button can lie outside the viewport, hence the scroll; the changed label and the
        // series_<id> key together show both UI state and persistence.
        rule.onNodeWithText("MI LISTA").performScrollTo().performClick()
        rule.onNodeWithText("EN MI LISTA").assertExists()
        assertTrue(app.getSharedPreferences("series_favorites", 0).getBoolean("series_2001", false))

        rule.onNodeWithText("El Muelle").performScrollTo().performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        // Episode URLs are portal/series/user/pass/<episode id>.<extension>, and the extension
        // differs per episode (mp4 here, mkv for 5005 below).
        assertEquals(listOf("$p/series/demo/demo123/5001.mp4"), started.getStringArrayListExtra("urls"))
        assertEquals("series", started.getStringExtra("content_type"))
        val queue = JSONArray(started.getStringExtra("next_queue"))
        // The queue holds every later episode in order and excludes the tapped one, so tapping
        // 5001 gives four entries.
        assertEquals(listOf("5002", "5003", "5004", "5005"), (0 until queue.length()).map { queue.getJSONObject(it).getString("id") })
        assertEquals("$p/series/demo/demo123/5005.mkv", queue.getJSONObject(3).getJSONArray("urls").getString(0))

        // The player requests the episode and keeps the series' continue-watching state.
        val player = startPlayer(started)
        // requested matches a substring of any logged request line, so this only shows that the
        // file was asked for.
        assertTrue(idleUntil { Stubs.portal.requested("/series/demo/demo123/5001.mp4") })
        player.pause()
        val prefs = app.getSharedPreferences("continue_watching", 0)
        assertEquals("2001", prefs.getString("last_series_id", null))
        // Stored values are encrypted and keyed by series id, so they are decrypted before
        // comparing; the saved queue must equal the intent's queue after re-serialization.
        assertEquals("$p/series/demo/demo123/5001.mp4", SecureStore.decrypt(prefs.getString("last_url_2001", null)!!))
        assertEquals(queue.toString(), SecureStore.decrypt(prefs.getString("last_next_queue_2001", null)!!))
    }

    @Test
    fun unknownSeriesShowsTheMessage() {
        open("9999", "Desconocida")
        // 9999 has no episodes on the portal stub, so the screen must show its empty-result text.
        assertTrue(shown("No se encontraron episodios"))
    }
}
