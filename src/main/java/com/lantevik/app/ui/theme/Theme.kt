/*
 * Builds the app's Material 3 theme: a dark color scheme taken from the gothic palette colors, and
 * a display font family from one bundled variable font. LanteVikTheme wraps any content in
 * MaterialTheme with that scheme.
 */
package com.lantevik.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.lantevik.app.R
import com.lantevik.app.gothicBlack
import com.lantevik.app.gothicBone
import com.lantevik.app.gothicGlow
import com.lantevik.app.gothicSurface
import com.lantevik.app.gothicSurfaceRaised
import com.lantevik.app.gothicViolet

/**
 * LanteVikTheme does not apply this font as typography, so each text that wants it must set it.
 */
val gothicDisplayFont = FontFamily(Font(R.font.cinzel_variable))

/**
 * Colors not named here keep darkColorScheme's defaults.
 */
private val LanteVikColors = darkColorScheme(
    primary = gothicViolet,
    onPrimary = gothicBone,
    secondary = gothicGlow,
    background = gothicBlack,
    surface = gothicSurface,
    surfaceVariant = gothicSurfaceRaised,
    onBackground = gothicBone,
    onSurface = gothicBone,
)

@Composable
fun LanteVikTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LanteVikColors, content = content)
}
