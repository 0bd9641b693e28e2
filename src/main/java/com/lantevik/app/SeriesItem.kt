package com.lantevik.app

/**
 * A series of the catalog; poster is the portal's cover url.
 */
data class SeriesItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val poster: String,
)
