/*
 * An immutable record of one live channel's id, name, category and logo.
 */
package com.lantevik.app

data class LiveChannel(
    val id: String,
    val name: String,
    val categoryId: String,
    val logo: String,
)
