package com.lantevik.app

/**
 * A movie category as the portal lists it.
 */
data class VodCategory(
    val id: String,
    val name: String,
)
