/*
 * Immutable holder of eight string fields describing one episode, compared by value.
 */
package com.lantevik.app

data class EpisodeItem(
    val id: String,
    val title: String,
    val season: String,
    val episodeNum: String,
    val extension: String,
    val directSource: String,
    val info: String,
    val image: String
)
