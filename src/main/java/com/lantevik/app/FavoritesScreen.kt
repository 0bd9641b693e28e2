/*
 * Shows the user's favorite live channels, movies and series in one scrolling list, with a header
 * and total count above it. Channels are shown exactly as passed in, while movies and series are
 * filtered against remembered id sets. Each section is added only when it has entries, and an
 * empty-state message replaces the list when all three are empty. Portal, user and pass pass
 * through unchanged to every card, and channel cards use them to open PlayerActivity.
 */
package com.lantevik.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.ui.theme.gothicDisplayFont

@Composable
fun FavoriteScreen(
    portal: String,
    user: String,
    pass: String,
    channels: List<LiveChannel>,
    movies: List<VodItem>,
    series: List<SeriesItem>,
    modifier: Modifier = Modifier
) {
    // Both sets are read through property delegation, so this composable recomposes and refilters
    // whenever a favorite is added or removed.
    val movieFavorites by rememberFavoriteIds("movie_favorites", "movie_")
    val seriesFavorites by rememberFavoriteIds("series_favorites", "series_")

    // Membership uses the item id, so an id with no matching entry in movies simply adds nothing
    // to the list.
    val favoriteMovies = movies.filter { it.id in movieFavorites }
    val favoriteSeries = series.filter { it.id in seriesFavorites }

    val hasContent = channels.isNotEmpty() || favoriteMovies.isNotEmpty() || favoriteSeries.isNotEmpty()
    // The count covers only what will be listed, for example 2 channels, 3 favorite movies and 0
    // favorite series give "5 favoritos".
    val totalFavorites = channels.size + favoriteMovies.size + favoriteSeries.size

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(gothicBlack, gothicSurface, gothicBlack)))
    ) {
        Text(
            text = "MI LISTA",
            color = gothicBone,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            fontFamily = gothicDisplayFont
        )
        Text(
            text = "$totalFavorites favoritos • TV, películas y series",
            color = gothicSilver,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))

        // hasContent is true if any one of the three lists is non-empty, so the list below never
        // renders with no sections at all.
        if (!hasContent) {
            EmptyContentPro(
                title = "Tu lista está vacía",
                subtitle = "Agregá canales, películas o series y aparecerán acá."
            )
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each section's header and cards are emitted only when that section has entries,
                // so an empty category leaves no orphan header.
                if (channels.isNotEmpty()) {
                    item(key = "favorites_header_live") {
                        FavoriteSectionTitle("TV EN VIVO", channels.size)
                    }
                    // Keys carry a type prefix, so a channel, movie and series sharing an id never
                    // collide. Ids must still be unique within each list, because LazyColumn
                    // rejects duplicate keys.
                    items(
                        items = channels,
                        key = { channel -> "live:${channel.id}" }
                    ) { channel ->
                        FavoriteChannelCard(channel, portal, user, pass)
                    }
                }

                if (favoriteMovies.isNotEmpty()) {
                    item(key = "favorites_header_movies") {
                        // The extra 8dp adds to the 10dp item spacing to set this section apart
                        // from the one above it.
                        Spacer(Modifier.height(8.dp))
                        FavoriteSectionTitle("PELÍCULAS", favoriteMovies.size)
                    }
                    items(
                        items = favoriteMovies,
                        key = { movie -> "movie:${movie.id}" }
                    ) { movie ->
                        MovieCard(movie, portal, user, pass)
                    }
                }

                if (favoriteSeries.isNotEmpty()) {
                    item(key = "favorites_header_series") {
                        Spacer(Modifier.height(8.dp))
                        FavoriteSectionTitle("SERIES", favoriteSeries.size)
                    }
                    items(
                        items = favoriteSeries,
                        key = { item -> "series:${item.id}" }
                    ) { item ->
                        SeriesCard(item, portal, user, pass)
                    }
                }

                // This trailing 96dp item is always added, so the last card can scroll clear of
                // the bottom edge.
                item(key = "favorites_bottom_spacer") {
                    Spacer(Modifier.height(96.dp))
                }
            }
        }
    }
}

@Composable
private fun FavoriteSectionTitle(title: String, count: Int) {
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all remaining width, which pushes the count to the right end
        // of the row.
        Text(
            text = title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            fontFamily = gothicDisplayFont,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = count.toString(),
            color = gothicBrass,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black
        )
    }
}

@Composable
fun FavoriteChannelCard(
    channel: LiveChannel,
    portal: String,
    user: String,
    pass: String
) {
    val context = LocalContext.current
    // The click reads the context captured during composition and starts PlayerActivity directly.
    // The channel id plus the portal credentials decide the URL list.
    TvNeoFocusableCard(
        onClick = {
            context.startActivity(
                Intent(context, PlayerActivity::class.java).apply {
                    // putStringArrayListExtra needs an ArrayList<String>, so buildLiveUrls must
                    // return that concrete type rather than a plain List.
                    putStringArrayListExtra(
                        "urls",
                        buildLiveUrls(portal, user, pass, channel.id)
                    )
                    putExtra("name", channel.name)
                    // The "live" content type goes along with the URLs and name, so PlayerActivity
                    // can tell this launch apart from movie or series playback.
                    putExtra("content_type", "live")
                }
            )
        },
        modifier = Modifier.fillMaxWidth(),
        height = 78,
        radius = 14
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(gothicSurfaceRaised, gothicWine.copy(alpha = 0.38f), gothicBlack)
                    )
                )
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChannelLogo(
                url = channel.logo,
                name = channel.name,
                size = 48
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take the width left after the 48dp logo and 12dp
            // gap, and maxLines = 1 on the name keeps the card at its fixed 78dp height.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = channel.name,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = gothicDisplayFont,
                    maxLines = 1
                )
                Text(
                    text = "★ Canal favorito • reproducir",
                    color = gothicSilver,
                    fontSize = 12.sp
                )
            }
        }
    }
}
