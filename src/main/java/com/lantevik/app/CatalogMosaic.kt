/*
 * Works out how many poster columns a catalog mosaic uses and draws one poster tile for it. The
 * column count is derived from the available width and the phone orientation. Each tile is a
 * focusable card whose height is the poster height plus a fixed title strip and padding. Inside
 * the card, the poster image, or a text placeholder, sits above the title, with an optional
 * favorite badge on top.
 */
package com.lantevik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lantevik.app.ui.theme.gothicDisplayFont
import kotlin.math.roundToInt

/** Number of mosaic columns that fit the available width, kept between 2 and 9. */
internal fun mosaicColumnCount(availableWidthDp: Int, portraitPhone: Boolean, landscapePhone: Boolean): Int {
    // A 12 dp margin is removed first, and the width is floored at 1 so the arithmetic never works
    // on zero or negative values.
    val contentWidth = (availableWidthDp - 12).coerceAtLeast(1)
    val minTileWidth = when {
        // Portrait phones skip the width calculation entirely, because this `return` exits the
        // whole function with 2 columns.
        portraitPhone -> return 2
        landscapePhone -> 114
        else -> 112
    }
    val gap = 10
    // Uses integer division: n tiles with n-1 gaps fit when n*w + (n-1)*gap ≤ content, which
    // rearranges to this formula. For example, 600 dp gives contentWidth 588, so (588+10)/(112+10)
    // = 4.
    val fit = (contentWidth + gap) / (minTileWidth + gap)
    // A very narrow width yields 0 and is raised to 2; a very wide one is capped at 9.
    return fit.coerceIn(2, 9)
}

@Composable
internal fun CatalogMosaicPosterTile(
    title: String,
    poster: String,
    favorite: Boolean,
    posterHeight: Dp,
    onOpen: () -> Unit
) {
    val labelHeight = 34.dp
    val innerPadding = 3.dp
    // Card height: poster area plus room for the title label and the padding on both sides
    val totalHeight = posterHeight + labelHeight + innerPadding * 2

    // The card takes its height as rounded whole dp. For example, posterHeight 150.dp gives 150 +
    // 34 + 6 = 190.
    TvNeoFocusableCard(
        modifier = Modifier.fillMaxWidth(),
        height = totalHeight.value.roundToInt(),
        radius = 12,
        onClick = onOpen,
        content = { focused ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // weight(1f) gives the poster box whatever height remains after the fixed-height
                // label below it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(9.dp))
                        .background(gothicSurfaceRaised),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank poster string shows the placeholder text instead of starting an
                    // image load.
                    if (poster.isNotBlank()) {
                        AsyncImage(
                            model = poster,
                            contentDescription = title,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        Text(
                            "N+",
                            color = gothicSilver,
                            fontWeight = FontWeight.Bold,
                            fontSize = 24.sp
                        )
                    }
                    // The badge is declared after the image, so it draws over it in the top-end
                    // corner.
                    if (favorite) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(5.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(gothicWine.copy(alpha = 0.93f))
                                .padding(horizontal = 5.dp, vertical = 2.dp)
                        ) {
                            Text("★", color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
                // The fallback applies only to the visible label; the image's contentDescription
                // still receives the raw title.
                val display = title.ifBlank { "Sin título" }
                // The label height is fixed to labelHeight, so long titles are cut at two lines
                // with an ellipsis. Focus changes only the label's color and weight.
                Text(
                    display,
                    color = if (focused) Color.White else gothicBone,
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    fontWeight = if (focused) FontWeight.Black else FontWeight.SemiBold,
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    fontFamily = gothicDisplayFont,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(labelHeight)
                        .padding(horizontal = 2.dp, vertical = 2.dp)
                )
            }
        }
    )
}
