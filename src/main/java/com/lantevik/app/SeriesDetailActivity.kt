/*
 * Shows the episodes of one series grouped by season and starts PlayerActivity for the one chosen.
 * The activity reads the portal credentials, series id, name and poster from its intent. It
 * fetches the episode list on the IO dispatcher through get_series_info and keeps the favorite
 * flag in the series_favorites preferences. The screen shows a loading text while the list is null
 * and an empty-list text when it comes back empty. Playing an episode passes its urls together
 * with a JSON next_queue holding the urls of every later episode in the list, which PlayerActivity
 * plays in turn as each one ends.
 */
package com.lantevik.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.ui.theme.LanteVikTheme
import com.lantevik.app.ui.theme.gothicDisplayFont
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SeriesDetailActivity : ComponentActivity() {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyTvNeoBorderlessWindow(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTvNeoBorderlessWindow(this)
        // Blank credentials or a blank series id make fetchSeriesEpisodes return an empty list, so
        // the screen shows the empty message instead of loading forever.
        val portal = intent.getStringExtra("portal").orEmpty()
        val username = intent.getStringExtra("user").orEmpty()
        val password = intent.getStringExtra("pass").orEmpty()
        val seriesId = intent.getStringExtra("series_id").orEmpty()
        // SeriesScreen and SeriesCard put the series name in both extras.
        val seriesName = intent.getStringExtra("series_name") ?: intent.getStringExtra("name") ?: "Serie"
        val poster = intent.getStringExtra("poster").orEmpty()
        // The same preferences file holds one boolean per series, under the key series_ followed
        // by the id.
        val favPrefs = getSharedPreferences("series_favorites", Context.MODE_PRIVATE)

        setContent {
            LanteVikTheme {
                ProvideTextStyle(MaterialTheme.typography.bodyLarge) {
                    // null while loading; an empty list after a failure or an answer without episodes.
                    var episodes by remember(seriesId) { mutableStateOf<List<EpisodeItem>?>(null) }
                    // Read once per series id; each toggle flips the state and then writes the new
                    // value back under the same key.
                    var isFav by remember(seriesId) {
                        mutableStateOf(favPrefs.getBoolean("series_$seriesId", false))
                    }
                    // Runs again only if seriesId changes. Its result replaces null, so a failed
                    // fetch ends as an empty list and is not retried.
                    LaunchedEffect(seriesId) { episodes = fetchSeriesEpisodes(portal, username, password, seriesId) }
                    SeriesDetailScreen(
                        title = seriesName,
                        poster = poster,
                        episodes = episodes,
                        isFavorite = isFav,
                        onToggleFavorite = {
                            isFav = !isFav
                            favPrefs.edit().putBoolean("series_$seriesId", isFav).apply()
                        },
                        onBack = { finish() },
                        onPlay = { episode ->
                            val all = episodes.orEmpty()
                            // The list is already ordered by season then episode, so what follows
                            // this episode is the rest of its season and then the later seasons.
                            val queue = JSONArray()
                            all.drop(all.indexOf(episode) + 1).forEach { next ->
                                queue.put(
                                    JSONObject()
                                        .put("id", next.id)
                                        .put("title", next.title)
                                        .put("season", next.season)
                                        .put("episode_num", next.episodeNum)
                                        .put("urls", JSONArray(buildEpisodeUrls(portal, username, password, next)))
                                )
                            }
                            startActivity(Intent(this@SeriesDetailActivity, PlayerActivity::class.java).apply {
                                // PlayerActivity tries these urls in order and falls back to the
                                // next one on each playback error.
                                putStringArrayListExtra("urls", buildEpisodeUrls(portal, username, password, episode))
                                putExtra("name", episode.title)
                                putExtra("content_type", "series")
                                // The poster, series id and series name are what PlayerActivity
                                // stores for continue watching; the episode fields below keep the
                                // current episode's place.
                                putExtra("poster", poster)
                                putExtra("series_id", seriesId)
                                putExtra("series_name", seriesName)
                                putExtra("episode_id", episode.id)
                                putExtra("season", episode.season)
                                putExtra("episode_num", episode.episodeNum)
                                // Passed as a string. PlayerActivity parses it and treats a
                                // missing or malformed value as an empty queue.
                                putExtra("next_queue", queue.toString())
                            })
                        }
                    )
                }
            }
        }
    }
}

/**
 * The portal's direct_source first when it gives one, then its /series/ path. Like buildMovieUrls,
 * a blank extension falls back to "mp4" and a leading dot is dropped.
 */
private fun buildEpisodeUrls(portal: String, user: String, pass: String, episode: EpisodeItem): ArrayList<String> {
    // Example: a portal with a trailing slash loses it, user "a b" is encoded as "a+b", and
    // episode id 42 with extension ".mkv" ends the path in /series/a+b/<pass>/42.mkv; a blank
    // extension gives 42.mp4.
    val base = portal.trim().removeSuffix("/")
    val u = URLEncoder.encode(user.trim(), "UTF-8")
    val p = URLEncoder.encode(pass.trim(), "UTF-8")
    val urls = ArrayList<String>()
    // The direct source, when present, is attempted first, and the built path then serves as the
    // fallback on error.
    if (episode.directSource.isNotBlank()) urls.add(episode.directSource)
    urls.add("$base/series/$u/$p/${episode.id}.${episode.extension.ifBlank { "mp4" }.removePrefix(".")}")
    return urls
}

/**
 * Runs on Dispatchers.IO. Returns the episodes ordered by season and then episode number; blank
 * input, a network or JSON failure and an answer without episodes all give an empty list.
 */
private suspend fun fetchSeriesEpisodes(
    portal: String,
    user: String,
    pass: String,
    seriesId: String
): List<EpisodeItem> = withContext(Dispatchers.IO) {
    // An empty list here makes the screen show the no-episodes message.
    if (portal.isBlank() || user.isBlank() || pass.isBlank() || seriesId.isBlank()) return@withContext emptyList()
    try {
        // The credentials and the series id are URL-encoded; only user and pass are trimmed first.
        val url = portal.trim().removeSuffix("/") +
            "/player_api.php?username=${URLEncoder.encode(user.trim(), "UTF-8")}" +
            "&password=${URLEncoder.encode(pass.trim(), "UTF-8")}" +
            "&action=get_series_info&series_id=${URLEncoder.encode(seriesId, "UTF-8")}"
        // "episodes" maps each season number to that season's array of episodes.
        val seasons = JSONObject(httpGet(url)).optJSONObject("episodes") ?: return@withContext emptyList()
        // Episodes are appended season by season, so the final list is in season order and then
        // episode order.
        val result = mutableListOf<EpisodeItem>()
        // Season keys sort numerically, with any non-numeric key last. Example: keys 10, 2 and 1
        // come out as 1, 2, 10, where string order would give 1, 10, 2.
        seasons.keys().asSequence()
            .sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            .forEach { season ->
                val arr = seasons.optJSONArray(season) ?: return@forEach
                (0 until arr.length())
                    .mapNotNull { arr.optJSONObject(it) }
                    .map { obj ->
                        val info = obj.optJSONObject("info")
                        // Kept as the raw string; it is used for sorting, the fallback title and
                        // the "E" label.
                        val num = obj.optString("episode_num")
                        // The title falls back to "Episodio" plus the number. The info prefers a
                        // non-blank plot over the description. The extension defaults to mp4 only
                        // when the key is absent, and buildEpisodeUrls handles a blank value.
                        // Episodes without an id are then dropped, and the rest sort by numeric
                        // episode_num with non-numeric ones last, keeping portal order on ties.
                        EpisodeItem(
                            id = obj.optString("id"),
                            title = obj.optString("title").ifBlank { "Episodio $num" },
                            season = season,
                            episodeNum = num,
                            extension = obj.optString("container_extension", "mp4"),
                            directSource = obj.optString("direct_source"),
                            info = info?.optString("plot")?.takeIf { it.isNotBlank() } ?: info?.optString("description").orEmpty(),
                            image = info?.optString("movie_image").orEmpty()
                        )
                    }
                    .filter { it.id.isNotBlank() }
                    .sortedBy { it.episodeNum.toIntOrNull() ?: Int.MAX_VALUE }
                    .forEach { result.add(it) }
            }
        // Returned from inside withContext, so the caller resumes on its own dispatcher with this
        // list.
        result
    } catch (e: Exception) {
        // Any failure, including invalid JSON or an exception from httpGet, gives an empty list
        // rather than a separate error state.
        emptyList()
    }
}

/**
 * Shows whatever list it is given and reports clicks through the callbacks; the activity owns
 * loading and the favorite flag.
 */
@Composable
private fun SeriesDetailScreen(
    title: String,
    poster: String,
    episodes: List<EpisodeItem>?,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onBack: () -> Unit,
    onPlay: (EpisodeItem) -> Unit
) {
    val configuration = LocalConfiguration.current
    // The same size classes as MovieDetailScreen.
    val isPortraitPhone = configuration.screenWidthDp < 700 && configuration.screenHeightDp > configuration.screenWidthDp
    // Example: 400x800 dp is a portrait phone and 1280x720 is TV mode. 800x1280 is neither,
    // because 800 is at least 700 but below 900, so it gets the middle sizes.
    val isTvMode = configuration.screenWidthDp >= 900

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(gothicBlack, Color(0xFF090000), Color.Black)))
    ) {
        // The whole page scrolls as one column, so long episode lists push past the header.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (isTvMode) 64.dp else 28.dp, vertical = if (isTvMode) 34.dp else 28.dp)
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

            // A portrait phone stacks the poster, title and button centered; other sizes put the
            // poster beside a column that takes the remaining width.
            if (isPortraitPhone) {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    PosterImage(poster, 170, 240)
                    Spacer(modifier = Modifier.height(14.dp))
                    SeriesTitle(title, 25.sp, TextAlign.Center)
                    Spacer(modifier = Modifier.height(14.dp))
                    FavoriteButton(isFavorite, isPortraitPhone = true, onClick = onToggleFavorite)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PosterImage(poster, if (isTvMode) 200 else 170, if (isTvMode) 285 else 240)
                    Spacer(modifier = Modifier.width(if (isTvMode) 38.dp else 28.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        SeriesTitle(title, if (isTvMode) 34.sp else 30.sp, TextAlign.Start)
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = "TV NEO PLUS • IPTV Premium",
                            color = gothicBrass,
                            fontSize = if (isTvMode) 18.sp else 16.sp,
                            fontWeight = FontWeight.Black
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        FavoriteButton(isFavorite, isPortraitPhone = false, onClick = onToggleFavorite)
                    }
                }
            }

            Spacer(modifier = Modifier.height(if (isPortraitPhone) 22.dp else 30.dp))

            // Null means the list is still loading. An empty list covers both failures and series
            // with no episodes, which this screen cannot tell apart. groupBy keeps seasons in the
            // order they first appear, so the order from fetchSeriesEpisodes carries through.
            when {
                episodes == null -> StatusText("Cargando episodios…")
                episodes.isEmpty() -> StatusText("No se encontraron episodios")
                else -> episodes.groupBy { it.season }.forEach { (season, list) ->
                    Text(
                        text = "Temporada $season",
                        color = Color.White,
                        fontSize = if (isPortraitPhone) 20.sp else 24.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = gothicDisplayFont,
                        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp)
                    )
                    // Each card passes its own episode to onPlay, which builds the queue from that
                    // episode's place in the full list.
                    list.forEach { episode ->
                        TvNeoFocusableCard(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                            height = if (isPortraitPhone) 60 else 68,
                            radius = 14,
                            onClick = { onPlay(episode) }
                        ) { _ ->
                            Row(
                                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // "E" followed by the raw episode_num; a blank number shows just
                                // "E".
                                Text(
                                    text = "E${episode.episodeNum}",
                                    color = gothicBrass,
                                    fontSize = if (isPortraitPhone) 14.sp else 16.sp,
                                    fontWeight = FontWeight.Black
                                )
                                Spacer(modifier = Modifier.width(14.dp))
                                Text(
                                    text = episode.title,
                                    color = Color.White,
                                    fontSize = if (isPortraitPhone) 15.sp else 17.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SeriesTitle(title: String, size: TextUnit, align: TextAlign) {
    // A blank title shows "Serie", the same fallback the activity uses when both name extras are
    // missing.
    Text(
        text = title.ifBlank { "Serie" },
        color = Color.White,
        fontSize = size,
        fontWeight = FontWeight.Black,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        fontFamily = gothicDisplayFont,
        textAlign = align,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun StatusText(text: String) {
    // Used only for the loading and empty messages.
    Text(text = text, color = gothicSilver, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun FavoriteButton(isFavorite: Boolean, isPortraitPhone: Boolean, onClick: () -> Unit) {
    // As on the movie screen: primary violet once in the list, the bordered secondary style before.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isFavorite) gothicViolet else gothicSurfaceRaised,
            contentColor = Color.White
        ),
        border = if (isFavorite) null else BorderStroke(1.5.dp, gothicBorder),
        shape = RoundedCornerShape(if (isPortraitPhone) 14.dp else 16.dp),
        modifier = Modifier
            .fillMaxWidth(if (isPortraitPhone) 1.0f else 0.64f)
            .heightIn(min = if (isPortraitPhone) 64.dp else 58.dp)
    ) {
        // The label follows the state; the container color and border change with it.
        Text(
            text = if (isFavorite) "EN MI LISTA" else "MI LISTA",
            fontSize = 19.sp,
            fontWeight = FontWeight.Black,
            fontFamily = gothicDisplayFont
        )
    }
}
