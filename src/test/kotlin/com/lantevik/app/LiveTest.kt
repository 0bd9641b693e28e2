/*
 * Runs LiveProScreen on its own, fed with live categories and channels fetched from Stubs.portal
 * and parsed, and checks category filtering, search, the now and next panel of the previewed
 * channel, the full-screen intent, favorites and the back callback. The screen replaces
 * MainActivity's content on the UI thread. Favorites are held in a mutableStateOf owned by the
 * test, so a star click can be checked both on screen and in the state. The steps depend on their
 * order: search runs after the category is reset to Todas, and the full-screen intent names
 * whichever channel was previewed last.
 */
package com.lantevik.app

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lantevik.app.ui.theme.LanteVikTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class LiveTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val applier = SnapshotApplier()

    /**
     * Each poll first lets Compose go idle and only then evaluates the condition, so it sees the
     * recomposed tree; how long to keep polling is left to idleUntil.
     */
    private fun until(done: () -> Boolean) = idleUntil { rule.waitForIdle(); done() }
    /**
     * Returns a Boolean instead of asserting, so it can be polled, and uses substring matching so
     * a text inside a longer node still counts.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun liveScreenFiltersPreviewsAndHandsOff() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val portal = Stubs.portal.url
        // Appending an action name to this prefix gives each player_api endpoint for the demo
        // account.
        val api = "$portal/player_api.php?username=demo&password=demo123&action="
        // The screen gets the same parsed lists the app builds, so the counts below depend on the
        // portal's data.
        val categories = parseLiveCategories(httpGet(api + "get_live_categories"))
        val channels = parseLiveChannels(httpGet(api + "get_live_streams"))
        // The app's own toggle behind onToggleFavorite is covered in AppFlowTest.
        val favorites = mutableStateOf(emptySet<String>())
        var exited = false
        rule.runOnUiThread {
            rule.activity.setContent {
                LanteVikTheme {
                    // The favorite lambda only adds the clicked id to the set, and the exit lambda
                    // only records that back was pressed.
                    LiveProScreen(portal, "demo", "demo123", categories, channels, favorites.value,
                        { favorites.value = favorites.value + it }, { exited = true })
                }
            }
        }
        // All five channels show before any filter; Deportes narrows the list to two and hides
        // Noticias 24.
        rule.onNodeWithText("5 canales").assertExists()
        rule.onNodeWithText("Deportes").performClick()
        rule.onNodeWithText("2 canales").assertExists()
        rule.onNodeWithText("Noticias 24").assertDoesNotExist()
        rule.onNodeWithText("Todas").performClick()
        // The search box is the only node with a set-text action. Uppercase FUTBOL without the
        // accent still finds Fútbol Total, and × clears the query back to five.
        rule.onNode(hasSetTextAction()).performTextReplacement("FUTBOL")
        rule.onNodeWithText("1 canales").assertExists()
        rule.onNodeWithText("Fútbol Total").assertExists()
        rule.onNodeWithText("×").performClick()
        rule.onNodeWithText("5 canales").assertExists()

        // Now and next of 101 from the stand-in's 120-minute cycle (60, 30, 30 minutes).
        val titles = listOf("Informativo Matinal", "Debate Abierto", "Titulares del Día")
        // Seconds into the current 7200-second cycle, for example t = 4000 falls in 3600..5399, so
        // now = 1 and the next title is titles[2].
        val t = System.currentTimeMillis() / 1000 % 7200
        val now = if (t < 3600) 0 else if (t < 5400) 1 else 2
        rule.onNodeWithText("Noticias 24").performClick()
        // Opening the preview shows up as the portal receiving the .m3u8 request for stream 101,
        // together with the EN VIVO badge.
        assertTrue(until { Stubs.portal.requested("/live/demo/demo123/101.m3u8") && shown("EN VIVO") })
        assertTrue(until { shown("AHORA") && shown(titles[now]) && shown("DESPUÉS") && shown(titles[(now + 1) % 3]) })
        rule.onNodeWithText("Evento PPV").performClick()
        // Stream 202's preview shows Esperando señal instead of EN VIVO.
        assertTrue(until { Stubs.portal.requested("/live/demo/demo123/202.m3u8") && shown("Esperando señal") })

        // Full screen leaves through an activity start, read back from the application's shadow;
        // it carries the last previewed channel, 202, with its .m3u8 URL first.
        rule.onNodeWithText("⛶ Pantalla completa").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        assertEquals("live", intent.getStringExtra("content_type"))
        assertEquals("202", intent.getStringExtra("channel_id"))
        assertEquals("$portal/live/demo/demo123/202.m3u8", intent.getStringArrayListExtra("urls")!!.first())

        // The first empty star belongs to channel 101, so after the click the state holds exactly
        // that id.
        rule.onAllNodesWithText("☆")[0].performClick()
        rule.onNodeWithText("★").assertExists()
        assertEquals(setOf("101"), favorites.value)
        rule.onNodeWithText("← Volver").performClick()
        assertTrue(exited)
    }
}
