/*
 * Shows a series catalog: a title, a count of matching series, a scrolling row of category chips,
 * a search box and a poster grid. The selected category and the search text are remembered local
 * state, and the grid shows only series that pass both filters. Screen width and height from the
 * configuration choose font sizes, spacing and whether the screen counts as portrait, landscape or
 * wide. Tapping a poster, or a SeriesCard, starts SeriesDetailActivity with the portal, user and
 * pass values and the series id, name and poster as extras.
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

@Composable
fun SeriesScreen(
    categories: List<SeriesCategory>,
    series: List<SeriesItem>,
    portal: String,
    user: String,
    pass: String,
    modifier: Modifier = Modifier
) {
    // "ALL" means no category filter; the "Todas" chip, the filter and the fallback effect all
    // compare against this same value.
    var selectedCategory by remember { mutableStateOf("ALL") }
    var search by remember { mutableStateOf("") }

    // Keyed on all three inputs, so the list is rebuilt only when one of them changes. A blank
    // search such as "  " turns the text filter off. Otherwise matching ignores case, so "lo"
    // matches both "Lost" and "Hello".
    val filtered = remember(series, selectedCategory, search) {
        series
            .asSequence()
            .filter { selectedCategory == "ALL" || it.categoryId == selectedCategory }
            .filter { search.isBlank() || it.name.contains(search, ignoreCase = true) }
            .toList()
    }

    // Fall back to all categories when the selected one is no longer present.
    LaunchedEffect(categories) {
        // Runs on first composition and again whenever the categories list changes. Without this
        // reset, a selection whose category has disappeared would leave no chip highlighted and
        // usually an empty grid.
        if (selectedCategory != "ALL" && categories.none { it.id == selectedCategory }) {
            selectedCategory = "ALL"
        }
    }

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A screen of 700dp or more in width is treated as wide, so wideLayout is simply the opposite
    // of compactWidth.
    val compactWidth = configuration.screenWidthDp < 700
    val compactHeight = configuration.screenHeightDp < 500
    // Portrait needs a narrow screen that is taller than it is wide, and landscape needs a short
    // screen that is wider than it is tall, so the two can never both be true. For example,
    // 400x800 is portrait, 800x400 is landscape and wide, and 1000x900 is neither and gets the
    // default sizes.
    val portrait = compactWidth && configuration.screenHeightDp > configuration.screenWidthDp
    val landscape = compactHeight && configuration.screenWidthDp > configuration.screenHeightDp
    val wideLayout = configuration.screenWidthDp >= 700

    Column(
        modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        gothicBlack,
                        gothicViolet.copy(alpha = 0.2f),
                        gothicSurface,
                        gothicBlack
                    )
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "SERIES",
            color = gothicBone,
            fontSize = if (landscape) 21.sp else if (portrait) 25.sp else 30.sp,
            fontFamily = gothicDisplayFont,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The count is taken from the filtered list, so it drops as the category or search narrows
        // the results.
        Text(
            "${filtered.size} series disponibles",
            color = gothicSilver,
            fontSize = if (landscape) 11.sp else if (portrait) 12.sp else 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(Modifier.height(if (landscape) 4.dp else if (portrait) 8.dp else 12.dp))
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The clear chip exists only while there is search text. Its fixed key keeps the
            // identities of the other chips stable as it appears and disappears.
            if (search.isNotBlank()) {
                item(key = "clear-search") {
                    CategoryChip(
                        text = "× Limpiar búsqueda",
                        selected = false,
                        onClick = { search = "" }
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
            // Category ids are used as lazy item keys, so they must be unique; the lazy list
            // rejects a duplicate key at runtime.
            items(categories, key = { it.id }) { category ->
                CategoryChip(
                    text = category.name,
                    selected = selectedCategory == category.id,
                    onClick = { selectedCategory = category.id }
                )
            }
        }

        Spacer(Modifier.height(if (landscape) 4.dp else if (wideLayout) 6.dp else 10.dp))
        // The search box uses its compact form on wide screens and in landscape.
        SearchBox(
            value = search,
            onChange = { search = it },
            compact = wideLayout || landscape
        )

        Spacer(Modifier.height(if (landscape) 5.dp else if (wideLayout) 8.dp else 12.dp))

        // This branch also covers an empty series list, not only a filter that matches nothing.
        if (filtered.isEmpty()) {
            EmptyContentPro("No hay series para mostrar", "Probá otra categoría o buscá otra serie.")
        } else {
            // weight(1f) gives the grid whatever height the header rows leave, and
            // BoxWithConstraints supplies the available width used to size the columns and
            // posters.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                val mosaicColumns = mosaicColumnCount(maxWidth.value.toInt(), portrait, landscape)
                val mosaicSpacing = 10.dp
                // The grid's start and end padding (6dp each, 12dp in total) and the gaps between
                // columns are taken from the width. The rest is split across the columns, and each
                // poster is 1.40 times its column width. For example, 400dp and 3 columns give
                // (400 − 12 − 20) / 3 ≈ 122.7dp per column and a poster about 171.7dp tall.
                val posterHeight = ((maxWidth - 12.dp - (mosaicSpacing * (mosaicColumns - 1))) / mosaicColumns) * 1.40f
                LazyVerticalGrid(
                    columns = GridCells.Fixed(mosaicColumns),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 6.dp, top = 7.dp, end = 6.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(mosaicSpacing),
                    horizontalArrangement = Arrangement.spacedBy(mosaicSpacing)
                ) {
                    // Series ids are used as grid keys and must be unique. Each tile reads its own
                    // favorite flag under the key "series_<id>" in "series_favorites".
                    items(filtered, key = { it.id }) { item ->
                        val favorite = rememberFavoriteFlag("series_favorites", "series_${item.id}")
                        CatalogMosaicPosterTile(
                            title = item.name,
                            poster = item.poster,
                            favorite = favorite.value,
                            posterHeight = posterHeight,
                            onOpen = remember(context, portal, user, pass, item) {
                                {
                                    // The series name is sent twice, under both "name" and
                                    // "series_name", alongside the id and poster.
                                    context.startActivity(
                                        Intent(context, SeriesDetailActivity::class.java).apply {
                                            putExtra("portal", portal)
                                            putExtra("user", user)
                                            putExtra("pass", pass)
                                            putExtra("series_id", item.id)
                                            putExtra("name", item.name)
                                            putExtra("poster", item.poster)
                                            putExtra("series_name", item.name)
                                        }
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * A row-style card for a single series: a poster on the left, then the title, an optional favorite
 * badge and a hint that changes when the card is focused. Clicking it opens SeriesDetailActivity
 * with the same extras as the grid tiles.
 */
@Composable
fun SeriesCard(series: SeriesItem, portal: String, user: String, pass: String) {
    val context = LocalContext.current
    val favorite = rememberFavoriteFlag("series_favorites", "series_${series.id}")
    val configuration = LocalConfiguration.current
    val compactWidth = configuration.screenWidthDp < 700
    val compactHeight = configuration.screenHeightDp < 500
    val portrait = compactWidth && configuration.screenHeightDp > configuration.screenWidthDp
    val landscape = compactHeight && configuration.screenWidthDp > configuration.screenHeightDp
    // Each size has three steps chosen in the same order: landscape first, then portrait, then the
    // default. For example, a phone in portrait gets a 112dp card with a 78x96dp poster.
    val cardHeight = if (landscape) 86.dp else if (portrait) 112.dp else 134.dp
    val posterWidth = if (landscape) 56.dp else if (portrait) 78.dp else 86.dp
    val posterHeight = if (landscape) 70.dp else if (portrait) 96.dp else 116.dp
    val titleSize = if (landscape) 13.sp else if (portrait) 14.sp else 16.sp
    val subtitleSize = if (landscape) 11.sp else 12.sp
    val cornerRadius = if (landscape) 15.dp else if (portrait) 16.dp else 20.dp
    val onClick = remember(context, series, portal, user, pass) {
        {
            context.startActivity(
                Intent(context, SeriesDetailActivity::class.java).apply {
                    putExtra("portal", portal)
                    putExtra("user", user)
                    putExtra("pass", pass)
                    putExtra("series_id", series.id)
                    putExtra("name", series.name)
                    putExtra("series_name", series.name)
                    putExtra("poster", series.poster)
                }
            )
        }
    }

    // Height and radius are passed as whole dp numbers through value.toInt(). Every value chosen
    // above is already whole, so nothing is truncated.
    TvNeoFocusableCard(
        modifier = Modifier.fillMaxWidth(),
        height = cardHeight.value.toInt(),
        radius = cornerRadius.value.toInt(),
        onClick = onClick
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = if (portrait || landscape) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box {
                PosterImage(
                    url = series.poster,
                    width = posterWidth.value.toInt(),
                    height = posterHeight.value.toInt()
                )
                // When the card is focused, a 2dp brass outline is drawn on an overlay sized to
                // the poster box, so it frames only the poster and not the whole card.
                if (focused) Box(Modifier.matchParentSize().border(2.dp, gothicBrass, RoundedCornerShape(14.dp)))
            }

            Spacer(Modifier.width(if (landscape) 9.dp else if (portrait) 12.dp else 15.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center
            ) {
                // A blank name shows a fallback title instead of an empty line.
                Text(
                    text = series.name.ifBlank { "Serie sin nombre" },
                    color = Color.White,
                    fontSize = titleSize,
                    fontFamily = gothicDisplayFont,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(Modifier.height(4.dp))
                // The "EN MI LISTA" badge and the spacer after it appear only when the favorite
                // flag is set, so the subtitle shifts down for saved series.
                if (favorite.value) {
                    Text(
                        text = "EN MI LISTA",
                        color = gothicGlow,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.height(3.dp))
                }
                // The subtitle changes to an OK prompt, in the brass color, only while the card
                // has focus.
                Text(
                    text = if (focused) "Presioná OK para ver temporadas" else "Temporadas y episodios",
                    color = if (focused) gothicBrass else gothicSilver,
                    fontSize = subtitleSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
