package com.lantevik.app

/**
 * A series category as the portal lists it.
 */
data class SeriesCategory(
    val id: String,
    val name: String,
)
