package com.lantevik.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lantevik.app.ui.theme.LanteVikTheme

class MovieDetailActivity : ComponentActivity() {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyTvNeoBorderlessWindow(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTvNeoBorderlessWindow(this)
        val portal = intent.getStringExtra("portal").orEmpty()
        val username = intent.getStringExtra("user").orEmpty()
        val password = intent.getStringExtra("pass").orEmpty()
        val movieId = intent.getStringExtra("movie_id").orEmpty()
        val title = intent.getStringExtra("title") ?: "Película"
        val poster = intent.getStringExtra("poster").orEmpty()
        val extension = intent.getStringExtra("extension") ?: "mp4"
        val prefs = getSharedPreferences("continue_watching", Context.MODE_PRIVATE)
        val favPrefs = getSharedPreferences("movie_favorites", Context.MODE_PRIVATE)
        // Saved stream URL for this movie, stored either encrypted or as legacy plain text; blank
        // when none is saved.
        val preferredUrl = SecureStore.decryptOrLegacy(
            prefs.getString("movie_url_$movieId", "").orEmpty()
        ).orEmpty()
        // 0 when no position is saved, which starts playback from the beginning.
        val preferredPos = prefs.getLong("movie_pos_$movieId", 0L)

        setContent {
            LanteVikTheme {
                androidx.compose.material3.ProvideTextStyle(androidx.compose.material3.MaterialTheme.typography.bodyLarge) {
                    var desc by remember { mutableStateOf("Cargando descripción...") }
                    // Keyed on movieId so the favorite flag is reread from prefs if the id
                    // changes.
                    var isFav by remember(movieId) {
                        mutableStateOf(favPrefs.getBoolean("movie_$movieId", false))
                    }
                    // Fetched once per movieId; the placeholder text shows until it returns.
                    LaunchedEffect(movieId) { desc = fetchMovieDescription(portal, username, password, movieId) }
                    MovieDetailScreen(
                        portal = portal, user = username, pass = password, movieId = movieId,
                        title = title, poster = poster, extension = extension, description = desc,
                        savedPosition = preferredPos,
                        isFavorite = isFav,
                        onToggleFav = {
                            isFav = !isFav
                            favPrefs.edit().putBoolean("movie_$movieId", isFav).apply()
                        },
                        onBack = { finish() },
                        onPlay = {
                            val urls = buildMovieUrlsDetail(portal, username, password, movieId, extension)
                            if (preferredUrl.isNotBlank()) {
                                // Removing first then inserting at 0 puts the saved URL first
                                // without a duplicate; it is added even when the built list lacks
                                // it.
                                urls.remove(preferredUrl)
                                urls.add(0, preferredUrl)
                            }
                            startActivity(Intent(this@MovieDetailActivity, PlayerActivity::class.java).apply {
                                putStringArrayListExtra("urls", urls)
                                putExtra("name", title)
                                putExtra("content_type", "movie")
                                putExtra("movie_id", movieId)
                                putExtra("poster", poster)
                                // Only Play passes the resume position; play-from-start omits it.
                                putExtra("resume_position", preferredPos)
                            })
                        },
                        onPlayFromStart = {
                            prefs.edit()
                                .remove("movie_url_$movieId")
                                .remove("movie_title_$movieId")
                                .remove("movie_poster_$movieId")
                                .remove("movie_pos_$movieId")
                                .apply {
                                    // Clears last_movie_id only when it points at this movie, so
                                    // another movie's entry is kept.
                                    if (prefs.getString("last_movie_id", "") == movieId) remove("last_movie_id")
                                }
                                .apply()
                            startActivity(Intent(this@MovieDetailActivity, PlayerActivity::class.java).apply {
                                // Fresh URL list with no saved URL first, since that entry was
                                // just removed.
                                putStringArrayListExtra("urls", buildMovieUrlsDetail(portal, username, password, movieId, extension))
                                putExtra("name", title)
                                putExtra("content_type", "movie")
                                putExtra("movie_id", movieId)
                                putExtra("poster", poster)
                            })
                        }
                    )
                }
            }
        }
    }
}
