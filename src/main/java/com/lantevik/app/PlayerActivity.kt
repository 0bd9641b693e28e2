/*
 * Plays one or more stream urls full screen with ExoPlayer. It tries each url of an item in turn
 * and shows a failure message once all of them have errored. For live content with a channel id it
 * first tries to borrow the preview's player through LivePlayerHandoff; a borrowed player is only
 * shown here, never prepared, paused or released, and it goes back to the preview when the screen
 * leaves. For movies and series it builds its own player, applies the stored audio language and
 * adds the audio language button. It also writes progress to the continue_watching preferences,
 * and when a series episode ends it plays the head of next_queue from the start.
 */
package com.lantevik.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.json.JSONArray

/**
 * Full screen player. Extras: urls, name, content_type ("live", "movie", "series"), movie_id,
 * poster, resume_position; live: channel_id; series: series_id, series_name, episode_id, season,
 * episode_num, next_queue (JSON array of the following episodes).
 */
class PlayerActivity : ComponentActivity() {
    private lateinit var playerView: PlayerView
    private lateinit var titleView: TextView
    /**
     * Null before onCreate builds or borrows it and again after leave; every method that uses it
     * returns early on null.
     */
    private var player: ExoPlayer? = null
    /** True when the player came from the live preview: it is neither prepared nor released here. */
    private var handedOff = false
    /**
     * Both are set only for non-live content with its own player; the listener uses them to
     * refresh the button label when the tracks change.
     */
    private var audioController: AudioLanguageController? = null
    private var audioButton: Button? = null

    private var urls: List<String> = emptyList()
    /**
     * Index of the url playing now. The error listener advances it one step at a time, and
     * saveProgress stores the url at this index.
     */
    private var urlIndex = 0
    /**
     * Becomes true once every url of the item has errored; while it is true, saveProgress writes
     * nothing.
     */
    private var failed = false
    /** Start position for the urls of the item playing now (resume_position, 0 for a next episode). */
    private var resumeMs = 0L
    private var contentType = "live"
    private var name = ""
    private var episodeId = ""
    private var season = ""
    private var episodeNum = ""
    /**
     * Episodes still to play after the current one. playNextEpisode consumes them from the front,
     * and saveProgress stores what remains with the series progress.
     */
    private var nextQueue = JSONArray()
    /**
     * Makes leave run once, whether it is reached from onPause while finishing or from onDestroy.
     */
    private var left = false

    /**
     * Registered only on a player this activity built, so a borrowed live player never triggers
     * url fallback or the next episode.
     */
    private val listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // Any error moves on to the next url of the same item and keeps resumeMs. Example:
            // with two urls, an error on the second calls playUrl(2), which shows the failure.
            playUrl(urlIndex + 1)
        }

        override fun onTracksChanged(tracks: Tracks) {
            val button = audioButton ?: return
            audioController?.updateButton(button)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only series advance on their own; a movie or a live stream that ends stays in the
            // ended state.
            if (playbackState == Player.STATE_ENDED && contentType == "series") playNextEpisode()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The borderless window setup runs again whenever the window regains focus, as well as
        // once in onCreate.
        if (hasFocus) applyTvNeoBorderlessWindow(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTvNeoBorderlessWindow(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        urls = intent.getStringArrayListExtra("urls").orEmpty()
        name = intent.getStringExtra("name").orEmpty()
        contentType = intent.getStringExtra("content_type") ?: "live"
        episodeId = intent.getStringExtra("episode_id").orEmpty()
        season = intent.getStringExtra("season").orEmpty()
        episodeNum = intent.getStringExtra("episode_num").orEmpty()
        // A missing or malformed next_queue becomes an empty array, so playback simply stops when
        // this episode ends.
        nextQueue = runCatching { JSONArray(intent.getStringExtra("next_queue").orEmpty()) }.getOrDefault(JSONArray())
        // A missing extra gives 0, which playUrl treats as starting from the beginning.
        resumeMs = intent.getLongExtra("resume_position", 0L)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        playerView = PlayerView(this)
        root.addView(playerView, FrameLayout.LayoutParams(MATCH, MATCH))
        titleView = TextView(this).apply {
            text = name
            textSize = 20f
            setTextColor(Color.WHITE)
            setShadowLayer(6f, 0f, 2f, Color.BLACK)
            setPadding(36, 24, 36, 24)
        }
        root.addView(titleView, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.START))
        setContentView(root)

        val channelId = intent.getStringExtra("channel_id").orEmpty()
        // When the handoff succeeds, onCreate returns at this point. There is then no own player,
        // listener, audio button or playUrl call, so the title is the only overlay.
        if (contentType == "live" && channelId.isNotBlank()) {
            LivePlayerHandoff.attach(channelId, playerView)?.let {
                player = it
                handedOff = true
                return
            }
        }

        val exo = ExoPlayer.Builder(this).build()
        // Live streams skip the stored audio language; a blank or missing value leaves the
        // player's default track choice.
        if (contentType != "live") {
            // The language chosen earlier in AudioLanguageController (which stores it itself).
            val lang = getSharedPreferences("vod_audio_preferences", Context.MODE_PRIVATE)
                .getString("preferred_language", null)
            if (!lang.isNullOrBlank()) {
                exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguage(lang)
                    .build()
            }
        }
        exo.addListener(listener)
        player = exo
        playerView.player = exo

        if (contentType != "live") {
            val controller = AudioLanguageController(this, exo)
            val button = Button(this).apply {
                isAllCaps = false
                textSize = 15f
                setTextColor(Color.WHITE)
                setPadding(24, 12, 24, 12)
                isFocusable = true
                background = GradientDrawable().apply {
                    cornerRadius = 16f
                    setColor(Color.argb(200, 32, 27, 54))
                    setStroke(2, Color.rgb(129, 87, 218))
                }
                setOnClickListener { controller.show(this) }
            }
            // Sets the first label before any tracks are known; onTracksChanged refreshes it
            // later.
            controller.updateButton(button)
            root.addView(
                button,
                FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END).apply { setMargins(0, 24, 36, 0) }
            )
            audioController = controller
            audioButton = button
        }

        // Starts with the first url; later urls are tried only through onPlayerError.
        playUrl(0)
    }

    /** Plays urls[index] from resumeMs when > 0; past the last url it shows the failure. */
    private fun playUrl(index: Int) {
        val exo = player ?: return
        // A borrowed player is driven by the preview, so nothing is loaded into it here.
        if (handedOff) return
        // An empty urls list fails at once, because index 0 is not in its indices.
        if (index !in urls.indices) {
            failed = true
            val message = "No se pudo reproducir"
            titleView.text = if (name.isBlank()) message else "$name\n$message"
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            return
        }
        urlIndex = index
        failed = false
        // With a start position, setMediaItem seeks there before prepare; with resumeMs at 0 the
        // item starts from the beginning.
        if (resumeMs > 0) exo.setMediaItem(MediaItem.fromUri(urls[index]), resumeMs)
        else exo.setMediaItem(MediaItem.fromUri(urls[index]))
        exo.prepare()
        exo.play()
    }

    private fun playNextEpisode() {
        // Pops the head of the queue by copying entries 1 onward into a new array. If the head is
        // not an object, this method returns and leaves the queue as it is.
        if (nextQueue.length() == 0) return
        val next = nextQueue.optJSONObject(0) ?: return
        val rest = JSONArray()
        for (i in 1 until nextQueue.length()) rest.put(nextQueue.get(i))
        nextQueue = rest
        val nextUrls = next.optJSONArray("urls") ?: JSONArray()
        // Blank urls are dropped; if none remain, playUrl(0) shows the failure message.
        urls = (0 until nextUrls.length()).map { nextUrls.optString(it) }.filter { it.isNotBlank() }
        name = next.optString("title")
        episodeId = next.optString("id")
        season = next.optString("season")
        episodeNum = next.optString("episode_num")
        titleView.text = name
        // The resume position applies only to the episode first opened, so each following episode
        // starts at 0.
        resumeMs = 0L
        playUrl(0)
    }

    private fun saveProgress() {
        val exo = player ?: return
        // Nothing is saved for a borrowed live player or after every url has failed. Live content
        // with its own player gets past this check, but the when below has no live branch.
        if (handedOff || failed || urlIndex !in urls.indices) return
        val url = urls[urlIndex]
        // Negative values, such as the unset duration ExoPlayer reports before it is known, are
        // stored as 0.
        val position = exo.currentPosition.coerceAtLeast(0L)
        val duration = exo.duration.coerceAtLeast(0L)
        val prefs = getSharedPreferences("continue_watching", Context.MODE_PRIVATE)
        when (contentType) {
            "movie" -> {
                val id = intent.getStringExtra("movie_id").orEmpty()
                if (id.isBlank()) return
                // Every key carries the movie id, so several movies can be resumed, and
                // last_movie_id points at the most recent one. Only the url goes through
                // SecureStore; the other values are stored plain.
                prefs.edit()
                    .putString("last_movie_id", id)
                    .putString("movie_url_$id", SecureStore.encrypt(url))
                    .putString("movie_title_$id", name)
                    .putString("movie_poster_$id", intent.getStringExtra("poster").orEmpty())
                    .putLong("movie_pos_$id", position)
                    .putLong("movie_duration_$id", duration)
                    .apply()
            }
            "series" -> {
                val sid = intent.getStringExtra("series_id").orEmpty()
                if (sid.isBlank()) return
                // nextQueue here holds only the episodes after the current one, so a resumed
                // series can carry on from this point. The url and the queue are encrypted, and
                // the other values are stored plain.
                prefs.edit()
                    .putString("last_series_id", sid)
                    .putString("last_url_$sid", SecureStore.encrypt(url))
                    .putString("last_next_queue_$sid", SecureStore.encrypt(nextQueue.toString()))
                    .putString("last_series_$sid", intent.getStringExtra("series_name").orEmpty())
                    .putString("last_episode_$sid", name)
                    .putString("last_poster_$sid", intent.getStringExtra("poster").orEmpty())
                    .putString("last_episode_id_$sid", episodeId)
                    .putString("last_season_$sid", season)
                    .putString("last_episode_num_$sid", episodeNum)
                    .putLong("last_pos_$sid", position)
                    .putLong("last_duration_$sid", duration)
                    .apply()
            }
        }
    }

    /** Runs once: hands a borrowed player back to the preview, or releases our own. */
    private fun leave() {
        if (left) return
        left = true
        // Progress is read before the player is released, because it needs the current position
        // and duration.
        saveProgress()
        audioController?.release()
        audioController = null
        val exo = player ?: return
        // Cleared before release, so later calls to saveProgress, onStop or playUrl find no
        // player.
        player = null
        if (handedOff) {
            // A borrowed player is returned to the preview without being released.
            LivePlayerHandoff.returnToPreview(playerView)
        } else {
            // The listener is removed before release, so no further callbacks reach playUrl or
            // playNextEpisode.
            exo.removeListener(listener)
            playerView.player = null
            exo.release()
        }
    }

    /**
     * Runs on every pause. While the activity is not finishing, progress is still saved, so it is
     * kept even if the app never returns.
     */
    override fun onPause() {
        super.onPause()
        // Leaving early gives the preview its player back before the screen below resumes.
        if (isFinishing) leave() else saveProgress()
    }

    override fun onStop() {
        super.onStop()
        // A borrowed live player keeps running for the preview. The activity's own player is only
        // paused and keeps its item.
        if (!handedOff) player?.pause()
    }

    override fun onDestroy() {
        // If onPause already ran leave while finishing, this call returns at once.
        leave()
        super.onDestroy()
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
