/*
 * Immutable value holder: title, description, and start and end kept as strings.
 */
package com.lantevik.app

data class EpgItem(
    val title: String,
    val description: String,
    val start: String,
    val end: String
)
