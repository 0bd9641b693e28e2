package com.lantevik.app

/**
 * A live TV category as the portal lists it.
 */
data class LiveCategory(
    val id: String,
    val name: String,
)
