/*
 * Provides two TV-style composables: a card that grows slightly and restyles itself while it holds
 * focus, and a fixed-size rounded poster box. The card tracks its own focus in remembered state
 * and passes that flag to its content lambda so children can restyle too. The poster loads a
 * remote image, or shows a text badge when the URL is blank.
 */
package com.lantevik.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The height is in dp, and null lets the card size to its content. The radius feeds both the clip
 * and the border, so their outlines match.
 */
@Composable
fun TvNeoFocusableCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    height: Int? = null,
    radius: Int = 18,
    onClick: () -> Unit,
    content: @Composable BoxScope.(Boolean) -> Unit
) {
    // Focus is local to each card and starts false until the focus system reports otherwise.
    var focused by remember { mutableStateOf(false) }
    // Animates between 1f and 1.05f over 140 ms, so a 100dp-wide card draws about 105dp wide once
    // focused.
    val scale by animateFloatAsState(if (focused) 1.05f else 1f, tween(140, easing = FastOutSlowInEasing), label = "focusScale")
    // The wrapContentSize call lets content take its measured size within the parent's constraints
    // instead of stretching to fill them.
    val cardModifier = if (height != null) modifier.height(height.dp) else modifier.wrapContentSize()
    // onFocusChanged sits before clickable so it sees that node's focus. The scale is drawn only,
    // so a focused card can overlap its neighbours without moving them. Focused styling wins over
    // selected.
    Box(
        modifier = cardModifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(radius.dp))
            .background(Brush.verticalGradient(if (focused) listOf(universeBlue.copy(alpha = 0.30f), gothicViolet.copy(alpha = 0.32f), gothicSurfaceRaised, gothicBlack) else if (selected) listOf(universeMagenta.copy(alpha = 0.19f), gothicWine.copy(alpha = 0.88f), gothicSurfaceRaised, gothicBlack) else listOf(gothicSurfaceRaised, gothicSurface, gothicBlack.copy(alpha = 0.96f))))
            .border(if (focused || selected) 2.dp else 1.dp, if (focused) universeBlue else if (selected) gothicGlow else gothicBorder, RoundedCornerShape(radius.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { content(focused) }
}

/**
 * The default box is 100 by 150 dp, a 2:3 poster shape.
 */
@Composable
fun PosterImage(url: String, width: Int = 100, height: Int = 150) {
    // The background colour shows behind the image while it loads or if it fails.
    Box(Modifier.width(width.dp).height(height.dp).clip(RoundedCornerShape(12.dp)).background(gothicBorder), contentAlignment = Alignment.Center) {
        // A URL that is empty or only whitespace skips loading entirely. Crop fills the box and
        // trims overflow to the rounded clip.
        if (url.isNotBlank()) AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text("NEO", color = gothicSilver, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}
