package com.lantevik.app

import androidx.compose.ui.graphics.Color

const val TVNEO_SLOGAN = "EL UNIVERSO EN TUS MANOS"

/**
 * Values are ARGB hex; the leading FF makes every color in this palette fully opaque.
 */
val GothicBlack = Color(0xFF02040B)
val GothicSurface = Color(0xFF060814)
val GothicSurfaceRaised = Color(0xFF0D1020)
val GothicWine = Color(0xFF140B2B)
val GothicCrimson = Color(0xFFA6364E)
val GothicSilver = Color(0xFFD7D9E5)
val GothicBorder = Color(0xFF3B3654)
val GothicBlood = Color(0xFF20103E)
val GothicGlow = Color(0xFF9F6BFF)
val GothicViolet = Color(0xFF5F36D8)
val GothicBrass = Color(0xFFC8C2E8)
val GothicBone = Color(0xFFF4F2F8)
val GothicEmber = Color(0xFF8D2738)
val UniverseBlue = Color(0xFF4B7DFF)
val UniverseMagenta = Color(0xFFC75CFF)
