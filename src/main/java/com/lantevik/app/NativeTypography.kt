/*
 * Loads the app's two bundled font families as Android Typefaces, falling back to the system serif
 * when a font resource is unavailable. The display face is requested in bold.
 */
package com.lantevik.app

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

fun gothicDisplayTypeface(context: Context): Typeface {
    val family = ResourcesCompat.getFont(context, R.font.cinzel_variable) ?: Typeface.SERIF
    return Typeface.create(family, Typeface.BOLD)
}

fun gothicReadingTypeface(context: Context): Typeface =
    ResourcesCompat.getFont(context, R.font.cormorant_garamond_variable) ?: Typeface.SERIF
