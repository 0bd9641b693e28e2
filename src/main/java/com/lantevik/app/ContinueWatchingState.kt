/*
 * Exposes the continue-watching preference file to Compose as observable state.
 * rememberContinueWatchingState opens the file, seeds a state holder with loadSnapshot, and
 * registers a change listener that reloads the whole snapshot after any write to that file. The
 * listener is removed when the effect leaves composition or the preference object changes.
 * loadSnapshot reads the last series and movie ids first, then reads keys suffixed with each id,
 * passing stored URLs and the next queue through SecureStore.decryptOrLegacy.
 */
package com.lantevik.app

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberContinueWatchingState(): State<ContinueWatchingSnapshot> {
    val context = LocalContext.current
    val prefs = remember(context) {
        context.getSharedPreferences("continue_watching", android.content.Context.MODE_PRIVATE)
    }
    // Keyed on prefs, so the holder and its first load survive recomposition and are rebuilt only
    // when the preference object changes.
    val snapshotState = remember(prefs) { mutableStateOf(loadSnapshot(prefs)) }

    DisposableEffect(prefs) {
        // The changed key is ignored; every change rebuilds the entire snapshot from disk.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            snapshotState.value = loadSnapshot(prefs)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering here stops reloads into a state holder that composition no longer reads.
        onDispose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    return snapshotState
}

/**
 * Per-item keys append the id: id "42" reads last_url_42, last_pos_42 and so on; a blank id skips
 * all of its per-item reads, leaving empty strings and 0L.
 */
private fun loadSnapshot(prefs: SharedPreferences): ContinueWatchingSnapshot {
    val seriesId = prefs.getString("last_series_id", "").orEmpty()
    val seriesUrl = if (seriesId.isBlank()) "" else prefs.getString("last_url_$seriesId", "").orEmpty()
    val seriesNextQueue = if (seriesId.isBlank()) "" else prefs.getString("last_next_queue_$seriesId", "").orEmpty()
    val movieId = prefs.getString("last_movie_id", "").orEmpty()
    val movieUrl = if (movieId.isBlank()) "" else prefs.getString("movie_url_$movieId", "").orEmpty()
    // An empty URL or queue is still handed to decryptOrLegacy, and orEmpty turns a null result
    // into an empty string.
    return ContinueWatchingSnapshot(
        seriesId = seriesId,
        seriesUrl = SecureStore.decryptOrLegacy(seriesUrl).orEmpty(),
        seriesTitle = if (seriesId.isBlank()) "" else prefs.getString("last_series_$seriesId", "").orEmpty(),
        episodeTitle = if (seriesId.isBlank()) "" else prefs.getString("last_episode_$seriesId", "").orEmpty(),
        seriesPoster = if (seriesId.isBlank()) "" else prefs.getString("last_poster_$seriesId", "").orEmpty(),
        episodeId = if (seriesId.isBlank()) "" else prefs.getString("last_episode_id_$seriesId", "").orEmpty(),
        season = if (seriesId.isBlank()) "" else prefs.getString("last_season_$seriesId", "").orEmpty(),
        episodeNum = if (seriesId.isBlank()) "" else prefs.getString("last_episode_num_$seriesId", "").orEmpty(),
        nextQueue = SecureStore.decryptOrLegacy(seriesNextQueue).orEmpty(),
        seriesPosition = if (seriesId.isBlank()) 0L else prefs.getLong("last_pos_$seriesId", 0L),
        seriesDuration = if (seriesId.isBlank()) 0L else prefs.getLong("last_duration_$seriesId", 0L),
        movieId = movieId,
        movieUrl = SecureStore.decryptOrLegacy(movieUrl).orEmpty(),
        movieTitle = if (movieId.isBlank()) "" else prefs.getString("movie_title_$movieId", "").orEmpty(),
        moviePoster = if (movieId.isBlank()) "" else prefs.getString("movie_poster_$movieId", "").orEmpty(),
        moviePosition = if (movieId.isBlank()) 0L else prefs.getLong("movie_pos_$movieId", 0L),
        movieDuration = if (movieId.isBlank()) 0L else prefs.getLong("movie_duration_$movieId", 0L)
    )
}
