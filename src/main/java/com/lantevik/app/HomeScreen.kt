/*
 * Builds the home page: a heading, three count tiles, two buttons that open a section, an optional
 * continue-watching row, then horizontal rows of the first ten movies and series followed by the
 * full catalogues. Every card and header takes its dimensions from one HomeSizes, worked out from
 * the current configuration. Poster cards open the movie or series detail activity and pass along
 * the portal, user and pass they were given. Continue-watching cards skip the detail page and
 * start PlayerActivity directly, using the saved snapshot and a resume position.
 */
package com.lantevik.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.ui.theme.gothicDisplayFont

// Compact modes as in MoviesScreen: portrait phone (< 700 dp wide, taller than wide) and
// landscape phone (< 500 dp high, wider than high); anything else gets the largest sizes.
private class HomeSizes(val landscape: Boolean, val portrait: Boolean) {
    /**
     * Landscape is checked first, but both flags can never be true together, because landscape
     * needs width greater than height and portrait needs the reverse. A 390 by 800 dp phone is
     * portrait and gets 96 by 134 dp posters.
     */
    val posterWidth = if (landscape) 78 else if (portrait) 96 else 120
    val posterHeight = if (landscape) 110 else if (portrait) 134 else 168
    val titleSize = if (landscape) 11.sp else if (portrait) 12.sp else 13.sp
    val headerSize = if (landscape) 15.sp else if (portrait) 17.sp else 20.sp
}

@Composable
private fun homeSizes(): HomeSizes {
    // Reading LocalConfiguration makes callers recompose when the screen rotates. For example, 800
    // wide by 400 high gives landscape true (400 < 500 and 800 > 400) and portrait false (800 is
    // not below 700).
    val config = LocalConfiguration.current
    return HomeSizes(
        landscape = config.screenHeightDp < 500 && config.screenWidthDp > config.screenHeightDp,
        portrait = config.screenWidthDp < 700 && config.screenHeightDp > config.screenWidthDp
    )
}

@Composable
fun HomeGothicScreen(
    liveCount: Int,
    movieCount: Int,
    seriesCount: Int,
    seriesItems: List<SeriesItem>,
    vodItems: List<VodItem>,
    portal: String,
    user: String,
    pass: String,
    onOpen: (Section) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val sizes = homeSizes()
    // The delegate reads the snapshot value at each recomposition, so the continue-watching row
    // follows whatever the remembered state currently holds.
    val snapshot by rememberContinueWatchingState()
    // take(10) returns the whole list when it has fewer than ten entries, and an empty list when
    // vodItems is empty, which hides the row below.
    val topMovies = vodItems.take(10)
    val topSeries = seriesItems.take(10)
    val rowGap = if (sizes.landscape) 8.dp else 12.dp

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(gothicBlack, gothicViolet.copy(alpha = 0.20f), gothicSurface, gothicBlack)))
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            text = "INICIO",
            color = gothicBone,
            fontSize = if (sizes.landscape) 21.sp else if (sizes.portrait) 25.sp else 30.sp,
            fontFamily = gothicDisplayFont,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
        Spacer(Modifier.height(rowGap))

        // Each tile gets weight 1, so the three counts share the width equally, whatever the
        // number of digits.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rowGap)) {
            HomeCount(liveCount, "CANALES", sizes, Modifier.weight(1f))
            HomeCount(movieCount, "PELÍCULAS", sizes, Modifier.weight(1f))
            HomeCount(seriesCount, "SERIES", sizes, Modifier.weight(1f))
        }
        Spacer(Modifier.height(rowGap))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { onOpen(Section.LIVE) },
                colors = ButtonDefaults.buttonColors(containerColor = gothicViolet),
                content = ComposableSingletonsHomeScreen.watchLiveButtonContent
            )
            OutlinedButton(
                onClick = { onOpen(Section.SERIES) },
                border = BorderStroke(1.dp, gothicGlow),
                content = ComposableSingletonsHomeScreen.exploreSeriesButtonContent
            )
        }

        // A snapshot entry counts only when both its id and its url are non-blank. The movie and
        // series cards are independent, so either one, both or neither can show.
        val hasMovie = snapshot.movieId.isNotBlank() && snapshot.movieUrl.isNotBlank()
        val hasSeries = snapshot.seriesId.isNotBlank() && snapshot.seriesUrl.isNotBlank()
        if (hasMovie || hasSeries) {
            HomeRowHeader("Continuar viendo", sizes)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (hasMovie) {
                    ContinueCard(snapshot.movieTitle, "Película", snapshot.moviePoster, sizes) {
                        // Saved url first, then the movie's other candidates when its extension is known.
                        val urls = arrayListOf(snapshot.movieUrl)
                        // filterTo appends only the candidates that differ from the saved url, so
                        // the saved url stays first and appears once. If the movie id is no longer
                        // in vodItems, the player gets just the saved url.
                        vodItems.firstOrNull { it.id == snapshot.movieId }?.let { movie ->
                            buildMovieUrls(portal, user, pass, movie.id, movie.extension).filterTo(urls) { it != snapshot.movieUrl }
                        }
                        context.startActivity(Intent(context, PlayerActivity::class.java).apply {
                            putStringArrayListExtra("urls", urls)
                            putExtra("name", snapshot.movieTitle)
                            putExtra("content_type", "movie")
                            putExtra("movie_id", snapshot.movieId)
                            putExtra("poster", snapshot.moviePoster)
                            // The saved position goes along with the urls, so PlayerActivity gets
                            // the same starting point from which the snapshot was recorded.
                            putExtra("resume_position", snapshot.moviePosition)
                        })
                    }
                }
                if (hasSeries) {
                    // trim only removes edge spaces. Season 2, episode 5 with a blank title gives
                    // "T2 E5 ", which becomes "T2 E5".
                    val subtitle = "T${snapshot.season} E${snapshot.episodeNum} ${snapshot.episodeTitle}".trim()
                    ContinueCard(snapshot.seriesTitle, subtitle, snapshot.seriesPoster, sizes) {
                        context.startActivity(Intent(context, PlayerActivity::class.java).apply {
                            putStringArrayListExtra("urls", arrayListOf(snapshot.seriesUrl))
                            // The player name falls back to the series title when the episode
                            // title is blank.
                            putExtra("name", snapshot.episodeTitle.ifBlank { snapshot.seriesTitle })
                            putExtra("content_type", "series")
                            putExtra("poster", snapshot.seriesPoster)
                            putExtra("series_id", snapshot.seriesId)
                            putExtra("series_name", snapshot.seriesTitle)
                            putExtra("episode_id", snapshot.episodeId)
                            putExtra("season", snapshot.season)
                            putExtra("episode_num", snapshot.episodeNum)
                            // The saved next queue is forwarded unchanged. Unlike the movie card,
                            // this card builds no fallback urls, so only the saved url is sent.
                            putExtra("next_queue", snapshot.nextQueue)
                            putExtra("resume_position", snapshot.seriesPosition)
                        })
                    }
                }
            }
        }

        // One padding value is shared by all four rows, so their posters line up vertically.
        val rowPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
        if (topMovies.isNotEmpty()) {
            HomeRowHeader("Top 10 películas", sizes)
            LazyRow(contentPadding = rowPadding, horizontalArrangement = Arrangement.spacedBy(rowGap)) {
                // The key puts the index in front of the id, for example index 0 and id 42 give
                // "top-0-42", so keys stay distinct even if an id appears twice among the first
                // ten.
                items(topMovies.size, key = Top10MovieKey({ i, m -> "top-$i-${m.id}" }, topMovies), contentType = Top10MovieDefaultType(topMovies)) { index ->
                    Top10MovieCardItem(topMovies, portal, user, pass).invoke(this, index)
                }
            }
        }
        if (topSeries.isNotEmpty()) {
            HomeRowHeader("Top 10 series", sizes)
            LazyRow(contentPadding = rowPadding, horizontalArrangement = Arrangement.spacedBy(rowGap)) {
                items(topSeries.size, key = Top10SeriesKey({ i, s -> "top-$i-${s.id}" }, topSeries), contentType = Top10SeriesDefaultType(topSeries)) { index ->
                    Top10SeriesCardItem(topSeries, portal, user, pass).invoke(this, index)
                }
            }
        }
        if (vodItems.isNotEmpty()) {
            HomeRowHeader("Películas", sizes)
            LazyRow(contentPadding = rowPadding, horizontalArrangement = Arrangement.spacedBy(rowGap)) {
                // Unlike the top-10 rows, this row is keyed by id alone, so ids must be unique
                // within vodItems, because a lazy row needs distinct keys.
                items(vodItems.size, key = MovieKey({ it.id }, vodItems), contentType = MovieContentType(MovieDefaultContentType, vodItems)) { index ->
                    MoviePosterItem(vodItems, portal, user, pass).invoke(this, index)
                }
            }
        }
        if (seriesItems.isNotEmpty()) {
            HomeRowHeader("Series", sizes)
            LazyRow(contentPadding = rowPadding, horizontalArrangement = Arrangement.spacedBy(rowGap)) {
                // As with movies, series ids must be unique within seriesItems, because they are
                // the row's only keys.
                items(seriesItems.size, key = SeriesKey({ it.id }, seriesItems), contentType = SeriesContentType(SeriesDefaultContentType, seriesItems)) { index ->
                    SeriesPosterItem(seriesItems, portal, user, pass).invoke(this, index)
                }
            }
        }
        // The final gap keeps the last row clear of the bottom edge once the column scrolls to its
        // end.
        Spacer(Modifier.height(18.dp))
    }
}

@Composable
private fun HomeCount(count: Int, label: String, sizes: HomeSizes, modifier: Modifier) {
    Column(
        modifier
            .background(gothicSurfaceRaised, RoundedCornerShape(14.dp))
            .padding(if (sizes.landscape) 6.dp else 10.dp)
    ) {
        Text("$count", color = gothicBone, fontSize = if (sizes.landscape) 18.sp else 24.sp, fontFamily = gothicDisplayFont, fontWeight = FontWeight.Black, maxLines = 1)
        Text(label, color = gothicSilver, fontSize = sizes.titleSize, maxLines = 1)
    }
}

@Composable
private fun HomeRowHeader(text: String, sizes: HomeSizes) {
    // The rows themselves have no vertical spacing, so this spacer before every header is what
    // separates one row from the next.
    Spacer(Modifier.height(if (sizes.landscape) 8.dp else 14.dp))
    Text(text, color = Color.White, fontSize = sizes.headerSize, fontFamily = gothicDisplayFont, fontWeight = FontWeight.Black, maxLines = 1)
}

@Composable
private fun ContinueCard(title: String, subtitle: String, poster: String, sizes: HomeSizes, onClick: () -> Unit) {
    // Integer division truncates: the largest sizes give 120 * 2 / 3 = 80 and 168 * 2 / 3 = 112,
    // and landscape gives 52 and 73. The card is then three thumbnails wide, 240 dp, and 112 + 16
    // = 128 dp high.
    val thumbWidth = sizes.posterWidth * 2 / 3
    val thumbHeight = sizes.posterHeight * 2 / 3
    TvNeoFocusableCard(
        modifier = Modifier.width((thumbWidth * 3).dp),
        height = thumbHeight + 16,
        radius = if (sizes.landscape) 15 else 18,
        onClick = onClick
    ) { focused ->
        Row(Modifier.fillMaxSize().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PosterImage(poster, thumbWidth, thumbHeight)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = sizes.titleSize, fontFamily = gothicDisplayFont, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The subtitle colour follows the focused flag that TvNeoFocusableCard passes into
                // its content.
                Text(subtitle, color = if (focused) gothicBrass else gothicSilver, fontSize = sizes.titleSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// Poster with the title below and, for the top-10 rows, the rank over the poster's corner.
@Composable
private fun HomePosterCard(title: String, poster: String, rank: Int?, onClick: () -> Unit) {
    // This card reads the sizes itself, so a size change reaches it even though callers pass none.
    val sizes = homeSizes()
    // The extra 12 dp of width covers the 6 dp padding on each side. The extra 52 dp of height
    // leaves room for the spacer and up to two lines of title, so the largest size gives 168 + 52
    // = 220 dp.
    TvNeoFocusableCard(
        modifier = Modifier.width((sizes.posterWidth + 12).dp),
        height = sizes.posterHeight + 52,
        radius = if (sizes.landscape) 12 else 14,
        onClick = onClick
    ) { focused ->
        Column(Modifier.fillMaxSize().padding(6.dp)) {
            Box {
                PosterImage(poster, sizes.posterWidth, sizes.posterHeight)
                // Only the top-10 wrappers pass a rank, so the plain catalogue rows show no badge.
                if (rank != null) {
                    Text(
                        "#$rank",
                        color = gothicBone,
                        fontSize = if (sizes.landscape) 16.sp else 20.sp,
                        fontFamily = gothicDisplayFont,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .background(gothicBlack.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp)
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(title, color = if (focused) gothicBrass else Color.White, fontSize = sizes.titleSize, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// The same extras MovieCard sends.
private fun openMovieDetail(context: Context, movie: VodItem, portal: String, user: String, pass: String) {
    // The portal, user and pass are copied into extras, so the detail activity gets them from the
    // intent and not from shared state.
    context.startActivity(Intent(context, MovieDetailActivity::class.java).apply {
        putExtra("portal", portal)
        putExtra("user", user)
        putExtra("pass", pass)
        putExtra("movie_id", movie.id)
        putExtra("title", movie.name)
        putExtra("poster", movie.poster)
        putExtra("extension", movie.extension)
    })
}

// The same extras SeriesCard sends.
private fun openSeriesDetail(context: Context, series: SeriesItem, portal: String, user: String, pass: String) {
    context.startActivity(Intent(context, SeriesDetailActivity::class.java).apply {
        putExtra("portal", portal)
        putExtra("user", user)
        putExtra("pass", pass)
        putExtra("series_id", series.id)
        putExtra("name", series.name)
        // Both name and series_name carry the same series.name.
        putExtra("series_name", series.name)
        putExtra("poster", series.poster)
    })
}

@Composable
fun Top10MovieCard(rank: Int, movie: VodItem, portal: String, user: String, pass: String) {
    // The context is captured during composition, so the click lambda can start the activity
    // later.
    val context = LocalContext.current
    HomePosterCard(movie.name, movie.poster, rank) { openMovieDetail(context, movie, portal, user, pass) }
}

@Composable
fun Top10SeriesCard(rank: Int, series: SeriesItem, portal: String, user: String, pass: String) {
    val context = LocalContext.current
    HomePosterCard(series.name, series.poster, rank) { openSeriesDetail(context, series, portal, user, pass) }
}

@Composable
fun MoviePosterCard(movie: VodItem, portal: String, user: String, pass: String) {
    val context = LocalContext.current
    // A null rank gives the same card as the top-10 rows, minus the badge.
    HomePosterCard(movie.name, movie.poster, null) { openMovieDetail(context, movie, portal, user, pass) }
}

@Composable
fun SeriesPosterCard(series: SeriesItem, portal: String, user: String, pass: String) {
    val context = LocalContext.current
    HomePosterCard(series.name, series.poster, null) { openSeriesDetail(context, series, portal, user, pass) }
}
