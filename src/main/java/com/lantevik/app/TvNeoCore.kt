/*
 * Defines the app slogan and a shared Jetpack Compose color palette; each Color is an opaque
 * 0xAARRGGBB value, so changing one of these top-level vals recolors every place that references
 * it.
 */
package com.lantevik.app

import androidx.compose.ui.graphics.Color

const val TVNEO_SLOGAN = "EL UNIVERSO EN TUS MANOS"

val gothicBlack = Color(0xFF02040B)
val gothicSurface = Color(0xFF060814)
val gothicSurfaceRaised = Color(0xFF0D1020)
val gothicWine = Color(0xFF140B2B)
val gothicCrimson = Color(0xFFA6364E)
val gothicSilver = Color(0xFFD7D9E5)
val gothicBorder = Color(0xFF3B3654)
val gothicBlood = Color(0xFF20103E)
val gothicGlow = Color(0xFF9F6BFF)
val gothicViolet = Color(0xFF5F36D8)
val gothicBrass = Color(0xFFC8C2E8)
val gothicBone = Color(0xFFF4F2F8)
val gothicEmber = Color(0xFF8D2738)
val universeBlue = Color(0xFF4B7DFF)
val universeMagenta = Color(0xFFC75CFF)
