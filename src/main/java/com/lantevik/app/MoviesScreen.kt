/*
 * Shows a movie catalog whose list passes through two remembered filters: first by category, then
 * by a case-insensitive name search. The category chips and the search box write that state, and
 * the filtered result feeds a poster grid sized from the available width. Tapping a tile or a
 * MovieCard starts MovieDetailActivity with the same set of extras: portal credentials plus the
 * movie's id, name, poster and extension. Compact portrait and compact landscape flags, taken from
 * the screen configuration, pick the font sizes, spacing and card dimensions. MovieCard is a
 * separate row-style card that shows a focus border and a focus-dependent hint.
 */
package com.lantevik.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.ui.theme.gothicDisplayFont

/**
 * Holds the selected category and the search text as local state, so the caller only supplies data
 * and credentials.
 */
@Composable
fun MoviesScreen(
    portal: String,
    user: String,
    pass: String,
    categories: List<VodCategory>,
    movies: List<VodItem>,
    modifier: Modifier = Modifier
) {
    // "ALL" is the sentinel for no category filter and matches no real category id. The state uses
    // remember, not rememberSaveable, so it is lost when the activity is recreated.
    var selectedCategory by remember { mutableStateOf("ALL") }
    var searchQuery by remember { mutableStateOf("") }

    // Recomputed only when the movies list or the selected category changes. For example, with
    // category "7", only the items whose categoryId equals "7" remain.
    val filteredByCategory = remember(movies, selectedCategory) {
        if (selectedCategory == "ALL") {
            movies
        } else {
            movies.filter { it.categoryId == selectedCategory }
        }
    }

    // Works on the category result, so both filters combine. A query made only of spaces counts as
    // blank and skips filtering, and "star" matches "Lone Star".
    val filteredMovies = remember(filteredByCategory, searchQuery) {
        if (searchQuery.isBlank()) {
            filteredByCategory
        } else {
            filteredByCategory.filter {
                it.name.contains(searchQuery, ignoreCase = true)
            }
        }
    }

    // Fall back to "ALL" when the selected category no longer exists
    LaunchedEffect(categories) {
        // The effect restarts whenever categories changes, so the check runs against each new list
        // rather than on every recomposition.
        if (selectedCategory != "ALL" && categories.none { it.id == selectedCategory }) {
            selectedCategory = "ALL"
        }
    }

    val context = LocalContext.current
    val config = LocalConfiguration.current
    // The two flags cannot both be true, because one needs height greater than width and the other
    // the reverse. A 400x800 dp screen is compact portrait, 800x400 is compact landscape, and
    // 1280x720 or a square screen is neither.
    val isCompactPortrait = config.screenWidthDp < 700 && config.screenHeightDp > config.screenWidthDp
    val isCompactLandscape = config.screenHeightDp < 500 && config.screenWidthDp > config.screenHeightDp

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        gothicBlack,
                        gothicViolet.copy(alpha = 0.20f),
                        gothicSurface,
                        gothicBlack
                    )
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each size check tests compact landscape before compact portrait and otherwise falls back
        // to the largest size.
        Text(
            text = "PELÍCULAS",
            color = gothicBone,
            fontSize = if (isCompactLandscape) 21.sp else if (isCompactPortrait) 25.sp else 30.sp,
            fontFamily = gothicDisplayFont,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // The count reflects both the category filter and the search filter, not the full catalog.
        Text(
            text = "${filteredMovies.size} títulos disponibles",
            color = gothicSilver,
            fontSize = if (isCompactLandscape) 11.sp else if (isCompactPortrait) 12.sp else 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(Modifier.height(if (isCompactLandscape) 4.dp else if (isCompactPortrait) 8.dp else 12.dp))

        // Chips appear in a fixed order: an optional clear chip, then "Todas", then one chip per
        // category. Category ids act as lazy-list keys, so they must be unique and must differ
        // from "clear-search".
        LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            if (searchQuery.isNotBlank()) {
                // Present only while a query exists; clearing it leaves the selected category
                // unchanged.
                item(key = "clear-search") {
                    CategoryChip(
                        text = "× Limpiar búsqueda",
                        selected = false,
                        onClick = { searchQuery = "" }
                    )
                }
            }

            item {
                CategoryChip(
                    text = "Todas",
                    selected = selectedCategory == "ALL",
                    onClick = { selectedCategory = "ALL" }
                )
            }

            items(categories, key = { it.id }) { category ->
                CategoryChip(
                    text = category.name,
                    selected = selectedCategory == category.id,
                    onClick = { selectedCategory = category.id }
                )
            }
        }

        Spacer(Modifier.height(if (isCompactLandscape) 4.dp else 10.dp))
        SearchBox(
            value = searchQuery,
            onChange = { searchQuery = it },
            compact = isCompactLandscape
        )
        Spacer(Modifier.height(if (isCompactLandscape) 5.dp else 12.dp))

        // This message appears both when no movies were loaded and when the filters remove every
        // match.
        if (filteredMovies.isEmpty()) {
            EmptyContentPro("No hay películas para mostrar", "Probá otra categoría o buscá otro título.")
        } else {
            // weight(1f) gives the grid the height left below the header, so it scrolls inside the
            // Column instead of growing it.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                val gridColumns = mosaicColumnCount(maxWidth.value.toInt(), isCompactPortrait, isCompactLandscape)
                val gridGap = 10.dp
                // The 12 dp matches the 6 dp start plus 6 dp end content padding. For example, 400
                // dp wide with 3 columns gives (400 - 12 - 20) / 3 ≈ 122.7 dp per cell, and a
                // poster height of about 171.7 dp.
                val cellWidth = (maxWidth - 12.dp - gridGap * (gridColumns - 1)) / gridColumns
                val posterHeight = cellWidth * 1.4f
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridColumns),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 6.dp, top = 7.dp, end = 6.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(gridGap)
                ) {
                    // Items are keyed by movie id, so ids must be unique. Each tile reads its own
                    // favorite flag under "movie_<id>" in the "movie_favorites" group.
                    items(filteredMovies, key = { it.id }) { movie ->
                        val isFavorite by rememberFavoriteFlag("movie_favorites", "movie_${movie.id}")
                        CatalogMosaicPosterTile(
                            title = movie.name,
                            poster = movie.poster,
                            favorite = isFavorite,
                            posterHeight = posterHeight,
                            onOpen = {
                                val intent = Intent(context, MovieDetailActivity::class.java).apply {
                                    // These extra names must match the ones MovieDetailActivity
                                    // reads; MovieCard builds the same set of extras.
                                    putExtra("portal", portal)
                                    putExtra("user", user)
                                    putExtra("pass", pass)
                                    putExtra("movie_id", movie.id)
                                    putExtra("title", movie.name)
                                    putExtra("poster", movie.poster)
                                    putExtra("extension", movie.extension)
                                }
                                context.startActivity(intent)
                            }
                        )
                    }
                }
            }
        }
    }
}


/**
 * Builds a fixed-height focusable card with a poster on the left and text on the right, using its
 * own compact checks instead of receiving them from the caller.
 */
@Composable
fun MovieCard(movie: VodItem, portal: String, user: String, pass: String) {
    val context = LocalContext.current
    val isFavorite by rememberFavoriteFlag("movie_favorites", "movie_${movie.id}")
    val config = LocalConfiguration.current
    val isCompactPortrait = config.screenWidthDp < 700 && config.screenHeightDp > config.screenWidthDp
    val isCompactLandscape = config.screenHeightDp < 500 && config.screenWidthDp > config.screenHeightDp
    // Each dimension has three tiers in the same landscape, portrait, default order. The poster
    // height stays below the card height, for example 96 dp within 112 dp.
    val cardHeight = if (isCompactLandscape) 88.dp else if (isCompactPortrait) 112.dp else 142.dp
    val posterWidth = if (isCompactLandscape) 58.dp else if (isCompactPortrait) 78.dp else 90.dp
    val posterHeight = if (isCompactLandscape) 72.dp else if (isCompactPortrait) 96.dp else 124.dp
    val titleSize = if (isCompactLandscape) 13.sp else if (isCompactPortrait) 14.sp else 17.sp
    val subtitleSize = if (isCompactLandscape) 11.sp else 12.sp
    val cornerRadius = if (isCompactLandscape) 15.dp else if (isCompactPortrait) 16.dp else 20.dp

    TvNeoFocusableCard(
        modifier = Modifier.fillMaxWidth(),
        height = cardHeight.value.toInt(),
        radius = cornerRadius.value.toInt(),
        onClick = {
            val intent = Intent(context, MovieDetailActivity::class.java).apply {
                // This is the same extras contract as the grid tiles, so a change in one place
                // must be repeated in the other.
                putExtra("portal", portal)
                putExtra("user", user)
                putExtra("pass", pass)
                putExtra("movie_id", movie.id)
                putExtra("title", movie.name)
                putExtra("poster", movie.poster)
                putExtra("extension", movie.extension)
            }
            context.startActivity(intent)
        }
    ) { isFocused ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (isCompactPortrait || isCompactLandscape) 8.dp else 12.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                PosterImage(movie.poster, posterWidth.value.toInt(), posterHeight.value.toInt())
                // The focus outline is an overlay sized to the poster through matchParentSize, so
                // it adds no layout space.
                if (isFocused) {
                    Box(
                        Modifier
                            .matchParentSize()
                            .border(2.dp, gothicBrass, RoundedCornerShape(14.dp))
                    )
                }
            }

            Spacer(Modifier.width(if (isCompactLandscape) 9.dp else if (isCompactPortrait) 12.dp else 15.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // A blank name falls back to a placeholder title, so the card never renders an
                // empty title.
                Text(
                    text = movie.name.ifBlank { "Película sin nombre" },
                    color = Color.White,
                    fontSize = titleSize,
                    fontFamily = gothicDisplayFont,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                // The label and its spacer appear only for favorites, so favorite cards have a
                // slightly taller text block.
                if (isFavorite) {
                    Text(
                        text = "EN MI LISTA",
                        color = gothicGlow,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.height(3.dp))
                }
                // Both the hint text and its color follow the focus state passed in by
                // TvNeoFocusableCard.
                Text(
                    text = if (isFocused) "Presioná OK para ver detalles" else "Vista previa disponible",
                    color = if (isFocused) gothicBrass else gothicSilver,
                    fontSize = subtitleSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
