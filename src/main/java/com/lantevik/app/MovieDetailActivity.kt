/*
 * Shows a movie's detail page and starts playback. The activity reads ids and credentials from its
 * intent, fetches the description on an IO thread, and keeps favorite and resume data in two
 * preference files. Play builds the candidate stream URLs, moves any saved URL to the front and
 * passes the saved position to PlayerActivity. Restart clears the saved progress first and passes
 * no position. The screen picks a phone or wide layout from the configuration.
 */
package com.lantevik.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lantevik.app.ui.theme.LanteVikTheme
import com.lantevik.app.ui.theme.gothicDisplayFont
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MovieDetailActivity : ComponentActivity() {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyTvNeoBorderlessWindow(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTvNeoBorderlessWindow(this)
        // Missing extras become empty strings, while the title and extension have their own
        // defaults.
        val portal = intent.getStringExtra("portal").orEmpty()
        val username = intent.getStringExtra("user").orEmpty()
        val password = intent.getStringExtra("pass").orEmpty()
        val movieId = intent.getStringExtra("movie_id").orEmpty()
        val title = intent.getStringExtra("title") ?: "Película"
        val poster = intent.getStringExtra("poster").orEmpty()
        val extension = intent.getStringExtra("extension") ?: "mp4"
        // Per-movie keys such as movie_url_<id> and movie_pos_<id> live in this file. Restart
        // removes them for this movie.
        val prefs = getSharedPreferences("continue_watching", Context.MODE_PRIVATE)
        val favPrefs = getSharedPreferences("movie_favorites", Context.MODE_PRIVATE)
        // Saved stream URL for this movie, stored either encrypted or as legacy plain text; blank
        // when none is saved. Both are read when used, so Play sees what the player saved since.
        fun preferredUrl() = SecureStore.decryptOrLegacy(
            prefs.getString("movie_url_$movieId", "").orEmpty()
        ).orEmpty()
        // A position in milliseconds, 0 when none is saved. It is read again on every call.
        fun preferredPos() = prefs.getLong("movie_pos_$movieId", 0L)

        setContent {
            LanteVikTheme {
                ProvideTextStyle(MaterialTheme.typography.bodyLarge) {
                    // Starts as a loading text that the effect below replaces once the fetch
                    // returns.
                    var desc by remember { mutableStateOf("Cargando descripción...") }
                    // Keyed on movieId, so the flag is read again from preferences if the id
                    // changes.
                    var isFav by remember(movieId) {
                        mutableStateOf(favPrefs.getBoolean("movie_$movieId", false))
                    }
                    // Fetch failures come back as fallback text rather than exceptions, so desc
                    // always ends up with a displayable value.
                    LaunchedEffect(movieId) { desc = fetchMovieDescription(portal, username, password, movieId) }
                    // onToggleFavorite flips the state first and then stores the new value under
                    // movie_<id>.
                    MovieDetailScreen(
                        portal = portal, user = username, pass = password, movieId = movieId,
                        title = title, poster = poster, extension = extension, description = desc,
                        resumePosition = preferredPos(),
                        isFavorite = isFav,
                        onToggleFavorite = {
                            isFav = !isFav
                            favPrefs.edit().putBoolean("movie_$movieId", isFav).apply()
                        },
                        onBack = { finish() },
                        onPlay = {
                            val urls = buildMovieUrlsDetail(portal, username, password, movieId, extension)
                            val preferredUrl = preferredUrl()
                            if (preferredUrl.isNotBlank()) {
                                // The saved URL is removed wherever it sits and reinserted at
                                // index 0, so it is tried first without appearing twice. For
                                // example, [a, b, c] with b saved becomes [b, a, c]. A saved URL
                                // missing from the built list is simply added in front.
                                urls.remove(preferredUrl)
                                urls.add(0, preferredUrl)
                            }
                            startActivity(Intent(this@MovieDetailActivity, PlayerActivity::class.java).apply {
                                putStringArrayListExtra("urls", urls)
                                putExtra("name", title)
                                putExtra("content_type", "movie")
                                putExtra("movie_id", movieId)
                                putExtra("poster", poster)
                                // Read again at launch, so the player gets the latest saved
                                // position rather than the value that labelled the button.
                                putExtra("resume_position", preferredPos())
                            })
                        },
                        onRestart = {
                            prefs.edit()
                                .remove("movie_url_$movieId")
                                .remove("movie_title_$movieId")
                                .remove("movie_poster_$movieId")
                                .remove("movie_pos_$movieId")
                                .apply {
                                    // Inside this apply block, remove is called on the editor, and
                                    // last_movie_id is cleared only when it points at this movie.
                                    // The apply() that follows is the editor call that commits.
                                    if (prefs.getString("last_movie_id", "") == movieId) remove("last_movie_id")
                                }
                                .apply()
                            startActivity(Intent(this@MovieDetailActivity, PlayerActivity::class.java).apply {
                                // The list is used as built, with no saved URL moved first and no
                                // resume_position extra, so playback starts from the beginning.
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

/**
 * Returns the movie's description from the get_vod_info action. It returns a fixed fallback text
 * for blank inputs, a non-2xx response, an unparsable body, no description fields, or any
 * exception.
 */
internal suspend fun fetchMovieDescription(
    portal: String,
    user: String,
    pass: String,
    movieId: String
): String = withContext(Dispatchers.IO) {
    try {
        if (portal.isBlank() || user.isBlank() || pass.isBlank() || movieId.isBlank()) {
            return@withContext "Sin descripción disponible."
        }

        // Only the portal is trimmed, and trimEnd removes every trailing slash, not just one.
        val endpoint =
            portal.trim().trimEnd('/') +
                "/player_api.php?" +
                "username=${URLEncoder.encode(user, "UTF-8")}&" +
                "password=${URLEncoder.encode(pass, "UTF-8")}&" +
                "action=get_vod_info&" +
                "vod_id=${URLEncoder.encode(movieId, "UTF-8")}"

        val url = URL(endpoint)

        val connection = url.openConnection() as HttpURLConnection

        connection.requestMethod = "GET"
        // The 15-second limits apply separately to connecting and to each read.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.setRequestProperty("User-Agent", "LanteVik/1.0 Android IPTV Player")

        try {
            val responseCode = connection.responseCode

            if (responseCode !in 200..299) {
                return@withContext "Sin descripción disponible."
            }

            val body =
                connection.inputStream.bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }

            val json = JSONObject(body)

            val info = json.optJSONObject("info")

            // Fields are tried in order: info.description, info.plot, info.overview, then a
            // top-level description. optString gives "" for a missing key, which takeIf turns into
            // null so the next field is tried.
            val description =
                info?.optString("description")?.takeIf { it.isNotBlank() }
                    ?: info?.optString("plot")?.takeIf { it.isNotBlank() }
                    ?: info?.optString("overview")?.takeIf { it.isNotBlank() }
                    ?: json.optString("description").takeIf { it.isNotBlank() }

            // Tags are removed with a non-greedy pattern, so "<b>Uno</b> dos" becomes "Uno dos". A
            // text that is blank only after stripping comes back empty, and the layouts then show
            // their own fallback.
            description
                ?.replace(Regex("<.*?>"), "")
                ?.trim()
                ?: "Sin descripción disponible."
        } finally {
            // Runs on every path after the connection is opened, including the early return for a
            // bad status.
            connection.disconnect()
        }
    } catch (e: Exception) {
        "Sin descripción disponible."
    }
}

/**
 * Returns an ArrayList so the caller can reorder it and pass it as a string array-list extra.
 */
internal fun buildMovieUrlsDetail(
    portal: String,
    user: String,
    pass: String,
    movieId: String,
    extension: String
): ArrayList<String> {
    return buildMovieUrls(portal, user, pass, movieId, extension)
}

@Composable
fun MovieDetailScreen(
    portal: String,
    user: String,
    pass: String,
    movieId: String,
    title: String,
    poster: String,
    extension: String,
    description: String,
    resumePosition: Long,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onBack: () -> Unit,
    onPlay: () -> Unit,
    onRestart: () -> Unit
) {
    val configuration =
        LocalConfiguration.current

    // For example, 411×891 dp is a portrait phone and 960×540 is TV mode. 800×1280 is neither, so
    // it gets the wide layout with the smaller sizes.
    val isPortraitPhone =
        configuration.screenWidthDp < 700 &&
                configuration.screenHeightDp > configuration.screenWidthDp

    val isTvMode =
        configuration.screenWidthDp >= 900

    val scrollState =
        rememberScrollState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        gothicBlack,
                        Color(0xFF090000),
                        Color.Black
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The whole page scrolls, so a long description cannot push the buttons out of reach.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(
                    horizontal = if (isTvMode) 64.dp else 28.dp,
                    vertical = if (isTvMode) 34.dp else 28.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "← Volver",
                color = Color.White,
                fontSize = if (isPortraitPhone) 24.sp else 28.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier
                    .padding(bottom = if (isPortraitPhone) 22.dp else 32.dp)
                    .clickable { onBack() }
            )

            if (isPortraitPhone) {
                MovieDetailPhoneLayout(
                    title = title,
                    poster = poster,
                    extension = extension,
                    description = description,
                    resumePosition = resumePosition,
                    isFavorite = isFavorite,
                    onToggleFavorite = onToggleFavorite,
                    onPlay = onPlay,
                    onRestart = onRestart
                )
            } else {
                MovieDetailWideLayout(
                    title = title,
                    poster = poster,
                    extension = extension,
                    description = description,
                    isTvMode = isTvMode,
                    resumePosition = resumePosition,
                    isFavorite = isFavorite,
                    onToggleFavorite = onToggleFavorite,
                    onPlay = onPlay,
                    onRestart = onRestart
                )
            }
        }
    }
}

@Composable
private fun MovieDetailWideLayout(
    title: String,
    poster: String,
    extension: String,
    description: String,
    isTvMode: Boolean,
    resumePosition: Long,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onPlay: () -> Unit,
    onRestart: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MoviePoster(
            poster = poster,
            width = if (isTvMode) 240.dp else 210.dp,
            height = if (isTvMode) 340.dp else 300.dp
        )

        Spacer(
            modifier = Modifier.width(if (isTvMode) 38.dp else 28.dp)
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title.ifBlank { "Película" },
                color = Color.White,
                fontSize = if (isTvMode) 34.sp else 30.sp,
                fontWeight = FontWeight.Black,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontFamily = gothicDisplayFont
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = "TV NEO PLUS • IPTV Premium",
                color = gothicBrass,
                fontSize = if (isTvMode) 18.sp else 16.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = description.ifBlank { "Sin descripción disponible." },
                color = Color(0xFFE8E8E8),
                fontSize = if (isTvMode) 18.sp else 16.sp,
                lineHeight = if (isTvMode) 26.sp else 23.sp,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Integer division: 185000 ms gives 185000 / 1000 / 60 = 3 min.
            val resumeMinutes = resumePosition / 1000 / 60

            // Above 10000 ms the label offers to resume and a restart button appears. At or below
            // that, only the plain play label is shown.
            PlayButton(
                text = if (resumePosition > 10_000) "▶ Continuar desde $resumeMinutes min" else "▶ Reproducir",
                onClick = onPlay
            )

            if (resumePosition > 10_000) {
                Spacer(modifier = Modifier.height(10.dp))

                PlayButton(
                    text = "↺ Reproducir desde el inicio",
                    secondary = true,
                    onClick = onRestart
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // The favorite button uses the primary style once the movie is in the list.
            PlayButton(
                text = if (isFavorite) "EN MI LISTA" else "MI LISTA",
                secondary = !isFavorite,
                onClick = onToggleFavorite
            )
        }
    }
}

@Composable
private fun MovieDetailPhoneLayout(
    title: String,
    poster: String,
    extension: String,
    description: String,
    resumePosition: Long,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onPlay: () -> Unit,
    onRestart: () -> Unit
) {
    // The same controls as the wide layout, stacked in one centered column with full-width
    // buttons.
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MoviePoster(
            poster = poster,
            width = 190.dp,
            height = 270.dp
        )

        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = title.ifBlank { "Película" },
            color = Color.White,
            fontSize = 25.sp,
            lineHeight = 30.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontFamily = gothicDisplayFont,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "TV NEO PLUS • IPTV Premium",
            color = gothicBrass,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = description.ifBlank { "Sin descripción disponible." },
            color = Color(0xFFE8E8E8),
            fontSize = 15.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(14.dp))

        val resumeMinutes = resumePosition / 1000 / 60

        PlayButton(
            text = if (resumePosition > 10_000) "▶ Continuar desde $resumeMinutes min" else "▶ Reproducir",
            isPortraitPhone = true,
            onClick = onPlay
        )

        if (resumePosition > 10_000) {
            Spacer(modifier = Modifier.height(10.dp))

            PlayButton(
                text = "↺ Reproducir desde el inicio",
                isPortraitPhone = true,
                secondary = true,
                onClick = onRestart
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        PlayButton(
            text = if (isFavorite) "EN MI LISTA" else "MI LISTA",
            isPortraitPhone = true,
            secondary = !isFavorite,
            onClick = onToggleFavorite
        )
    }
}

@Composable
private fun MoviePoster(
    poster: String,
    width: Dp,
    height: Dp
) {
    // The clip comes before the background and the image, so the poster's corners follow the
    // rounded border.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(14.dp))
            .border(
                width = 1.5.dp,
                color = gothicBrass,
                shape = RoundedCornerShape(14.dp)
            )
            .background(gothicSurfaceRaised),
        contentAlignment = Alignment.Center
    ) {
        // A blank poster URL shows a text placeholder instead of requesting an image.
        if (poster.isNotBlank()) {
            AsyncImage(
                model = poster,
                contentDescription = null,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Text(
                text = "Sin portada",
                color = gothicSilver,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun PlayButton(
    text: String,
    isPortraitPhone: Boolean = false,
    secondary: Boolean = false,
    onClick: () -> Unit
) {
    // Secondary buttons use the raised surface with a border, and primary ones are violet with
    // none. Phone buttons fill the width; the others take 64% of it.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondary) {
                gothicSurfaceRaised
            } else {
                gothicViolet
            },
            contentColor = Color.White
        ),
        border = if (secondary) {
            BorderStroke(
                width = 1.5.dp,
                color = gothicBorder
            )
        } else {
            null
        },
        shape = RoundedCornerShape(
            if (isPortraitPhone) 14.dp else 16.dp
        ),
        modifier = Modifier
            .fillMaxWidth(if (isPortraitPhone) 1.0f else 0.64f)
            .heightIn(min = if (isPortraitPhone) 64.dp else 58.dp)
    ) {
        // Overflow clips after two lines, so a long label is cut off rather than ending in an
        // ellipsis.
        Text(
            text = text,
            fontSize = 19.sp,
            fontWeight = FontWeight.Black,
            fontFamily = gothicDisplayFont,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            maxLines = 2,
            overflow = TextOverflow.Clip
        )
    }
}
