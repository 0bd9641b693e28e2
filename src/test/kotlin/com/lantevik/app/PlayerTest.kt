/*
 * Exercises PlayerActivity and the screens around it under Robolectric against Stubs.portal. It
 * covers movie playback with URL fallback, resume and saved progress; live playback with and
 * without taking over a preview's player; the movie detail screen's resume, restart and list
 * buttons; and the audio-language picker. The top-level helpers build a PlayerActivity intent from
 * URLs and extras, take it through setup, and find views by walking the decor tree. State passes
 * between screens through the continue_watching, movie_favorites and vod_audio_preferences
 * preferences, and through LivePlayerHandoff, which the hand-off test drives in the order
 * register, bindPreview, expectFullscreen, then activity start.
 */
package com.lantevik.app

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.reflect.Proxy

private val app get() = ApplicationProvider.getApplicationContext<Application>()

internal fun playerIntent(urls: List<String>, vararg extras: Pair<String, Any>) =
    Intent(app, PlayerActivity::class.java).putStringArrayListExtra("urls", ArrayList(urls)).apply {
        // Long values stay longs because resume_position is read with getLongExtra; every other
        // value is stored as its string form, so an id passed as a number arrives as a string
        // extra.
        extras.forEach { (k, v) -> if (v is Long) putExtra(k, v) else putExtra(k, v.toString()) }
    }

/**
 * setup takes the activity through create, start, resume and visible, so its views exist by the
 * time get() is called.
 */
internal fun startPlayer(intent: Intent): ActivityController<PlayerActivity> =
    Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

/**
 * Depth-first list of a view and all its descendants, each parent before its children; it is used
 * to find views that have no ids.
 */
private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
/**
 * single() fails the test if the activity holds no PlayerView or more than one.
 */
private fun PlayerActivity.view() = window.decorView.all().filterIsInstance<PlayerView>().single()
/**
 * Null when no button's label starts with AUDIO, which is how the live test shows that the button
 * is absent.
 */
private fun PlayerActivity.audioButton() = window.decorView.all().filterIsInstance<Button>().firstOrNull { it.text.startsWith("AUDIO") }

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The file name after this base selects the stream id and the container.
     */
    private val movie = "${Stubs.portal.url}/movie/demo/demo123"

    @Test
    fun movieFallsBackResumesAndSavesProgress() {
        val good = "$movie/1001.mp4"
        // The first URL is expected to fail, so the player moves on to the second; both being
        // requested proves the fallback happened. resume_position is passed as a Long.
        val c = startPlayer(playerIntent(listOf("$movie/404.mp4", good),
            "content_type" to "movie", "movie_id" to "1001", "name" to "La Noche Eterna", "resume_position" to 2_000L))
        val a = c.get()
        var readyAt = -1L
        val player = a.view().player!!
        // Records the position each time playback becomes ready, and this position must already be
        // at or past the 2000 ms resume point.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) readyAt = player.currentPosition }
        })
        assertTrue(idleUntil { readyAt >= 0 })
        assertTrue(Stubs.portal.requested("/movie/demo/demo123/404.mp4") && Stubs.portal.requested("/movie/demo/demo123/1001.mp4"))
        assertTrue(readyAt >= 2_000)
        assertTrue(idleUntil { a.audioButton()?.text == "AUDIO  ·  Pista 1" })
        // Pausing saves progress: the movie id, the URL that actually played (encrypted with
        // SecureStore), and a position of at least the resume point.
        c.pause()
        val prefs = app.getSharedPreferences("continue_watching", 0)
        assertEquals("1001", prefs.getString("last_movie_id", null))
        assertEquals(good, SecureStore.decrypt(prefs.getString("movie_url_1001", null)!!))
        assertTrue(prefs.getLong("movie_pos_1001", 0) >= 2_000)
    }

    @Test
    fun liveWithoutHandOffPlaysItsUrlsAndHasNoAudioButton() {
        // Without a channel_id no preview player is taken over, so the activity plays the built
        // URLs itself, beginning with the .m3u8, and live content gets no audio button.
        val a = startPlayer(playerIntent(buildLiveUrls(Stubs.portal.url, "demo", "demo123", "101"),
            "content_type" to "live", "name" to "Noticias 24")).get()
        assertTrue(idleUntil { Stubs.portal.requested("/live/demo/demo123/101.m3u8") })
        assertNull(a.audioButton())
    }

    /** Full screen takes the preview's player, gives it back on finish, and a release asked meanwhile waits for it. */
    @Test
    fun liveHandOffAndDeferredRelease() {
        val live = buildLiveUrls(Stubs.portal.url, "demo", "demo123", "101")
        // A real ExoPlayer acts as the preview: it is registered under channel 101 and bound to
        // its own PlayerView.
        val preview = ExoPlayer.Builder(app).build()
        val previewView = PlayerView(app)
        LivePlayerHandoff.register("101", preview)
        LivePlayerHandoff.bindPreview(previewView, preview)
        assertSame(preview, previewView.player)
        // Each launch first tells LivePlayerHandoff to expect the preview's player in full screen,
        // then starts the player for the given channel id.
        val fullscreen = { id: String ->
            LivePlayerHandoff.expectFullscreen(preview)
            startPlayer(playerIntent(live, "content_type" to "live", "channel_id" to id))
        }

        val other = fullscreen("202") // another channel: no hand-off, it plays its own player
        assertTrue(other.get().view().player.let { it != null && it !== preview })
        other.pause().stop().destroy()

        // Same channel: the activity takes over the preview's player and the preview view loses it
        // until the activity is destroyed. Destruction gives the player back and clears the
        // full-screen flag.
        var c = fullscreen("101")
        assertSame(preview, c.get().view().player)
        assertNull(previewView.player)
        assertTrue(LivePlayerHandoff.isFullscreen(preview))
        c.get().finish()
        c.pause().stop().destroy()
        assertSame(preview, previewView.player)
        assertFalse(LivePlayerHandoff.isFullscreen(preview))

        // Unregistering during full screen returns false and keeps the player alive. The release
        // happens only when the activity is destroyed, which also leaves the preview view unbound.
        c = fullscreen("101")
        assertFalse(LivePlayerHandoff.unregisterPreview(preview)) // the preview went away meanwhile
        assertFalse(preview.isReleased)
        c.get().finish()
        c.pause().stop().destroy()
        assertTrue(preview.isReleased)
        assertNull(previewView.player)
    }
}

@RunWith(RobolectricTestRunner::class)
class MovieDetailTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val applier = SnapshotApplier()

    @Test
    fun resumeRestartAndMyList() {
        val p = Stubs.portal.url
        val saved = "$p/movie/demo/demo123/1001.mkv"
        val prefs = app.getSharedPreferences("continue_watching", 0)
        // Saves a .mkv URL and 600000 ms, which is 10 minutes and matches the Continuar button
        // label; commit writes it before the screen is launched.
        prefs.edit().putString("last_movie_id", "1001").putString("movie_url_1001", SecureStore.encrypt(saved))
            .putLong("movie_pos_1001", 600_000L).commit()
        ActivityScenario.launch<MovieDetailActivity>(Intent(app, MovieDetailActivity::class.java)
            .putExtra("portal", p).putExtra("user", "demo").putExtra("pass", "demo123")
            .putExtra("movie_id", "1001").putExtra("title", "La Noche Eterna").putExtra("extension", "mp4"))
        val description = "Un guardián nocturno descubre que el amanecer no llega."
        // Buttons are pressed only after the movie's description is on screen.
        assertTrue(idleUntil { rule.onAllNodesWithText(description).fetchSemanticsNodes().isNotEmpty() })

        // Resume puts the saved URL first, then the .mp4 built from the extension extra, and
        // passes the saved position.
        rule.onNodeWithText("▶ Continuar desde 10 min").performScrollTo().performClick()
        var started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals(listOf(saved, "$p/movie/demo/demo123/1001.mp4"), started.getStringArrayListExtra("urls")!!.take(2))
        assertEquals(600_000L, started.getLongExtra("resume_position", 0))

        // The list button stores a per-movie boolean in movie_favorites under the key movie_<id>.
        rule.onNodeWithText("MI LISTA").performScrollTo().performClick()
        rule.onNodeWithText("EN MI LISTA").assertExists()
        assertTrue(app.getSharedPreferences("movie_favorites", 0).getBoolean("movie_1001", false))

        // Play from start leads with the .mp4, sends no resume_position, and clears all three
        // continue_watching entries.
        rule.onNodeWithText("↺ Reproducir desde el inicio").performScrollTo().performClick()
        started = shadowOf(app).nextStartedActivity
        assertEquals("$p/movie/demo/demo123/1001.mp4", started.getStringArrayListExtra("urls")!!.first())
        assertFalse(started.hasExtra("resume_position"))
        assertFalse(prefs.contains("movie_url_1001") || prefs.contains("movie_pos_1001") || prefs.contains("last_movie_id"))
        // Play again reads what is saved now: nothing, once play-from-start cleared it.
        rule.onNodeWithText("▶ ", substring = true).performScrollTo().performClick()
        // Here resume_position is present but 0, unlike the restart intent, which leaves it out;
        // the default of -1 tells the two cases apart.
        started = shadowOf(app).nextStartedActivity
        assertEquals("$p/movie/demo/demo123/1001.mp4", started.getStringArrayListExtra("urls")!!.first())
        assertEquals(0L, started.getLongExtra("resume_position", -1))
    }
}

@RunWith(RobolectricTestRunner::class)
class AudioLanguageRulesTest {
    @Test
    fun trackNamesAndChosenLanguage() {
        // Builds AAC formats with a given language and label, either of which may be null.
        val fmt = { lang: String?, label: String? -> Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage(lang).setLabel(label).build() }
        // Five tracks with only the second selected; the fifth has support level 0 instead of 4
        // and is missing from the options below.
        val group = Tracks.Group(TrackGroup(fmt("es", null), fmt("en", "Director"), fmt("und", null), fmt(null, "Original"), fmt("fr", null)),
            false, intArrayOf(4, 4, 4, 4, 0), booleanArrayOf(false, true, false, false, false))
        var params = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
        // A proxy ExoPlayer that answers three methods and returns null for all others; the setter
        // stores its argument, so the test can read back the chosen language.
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, args ->
            when (m.name) {
                "getCurrentTracks" -> Tracks(listOf(group))
                "getTrackSelectionParameters" -> params
                "setTrackSelectionParameters" -> { params = args[0] as TrackSelectionParameters; null }
                else -> null
            }
        } as ExoPlayer
        // A PlayerActivity with no URLs only serves as the activity context for the Button and the
        // dialog.
        val host = startPlayer(playerIntent(emptyList(), "content_type" to "live")).get()
        val button = Button(host)
        val controller = AudioLanguageController(host, player)
        controller.updateButton(button)
        // The label follows the selected track: its language name in Spanish plus the track's own
        // label.
        assertEquals("AUDIO  ·  inglés · Director", button.text)
        controller.show(button)
        val options = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.all().filterIsInstance<Button>().filter { it.text.isNotEmpty() }
        // A language of und with no label becomes Pista 3, by its position. A null language uses
        // its label. The selected option gets a check mark, the others are indented with spaces,
        // and a closing button ends the list.
        assertEquals(listOf("    español", "✓  inglés · Director", "    Pista 3", "    Original", "VOLVER A LA PELÍCULA"), options.map { it.text.toString() })
        // Choosing español saves es as the preference, makes it the player's only preferred audio
        // language, and closes the dialog.
        options.first().performClick()
        assertEquals("es", app.getSharedPreferences("vod_audio_preferences", 0).getString("preferred_language", null))
        assertEquals(listOf("es"), params.preferredAudioLanguages)
        assertFalse(controller.isOpen())
    }
}
