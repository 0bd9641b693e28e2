/*
 * Immutable record of the last watched series episode and last watched movie, where empty strings
 * and zero positions stand for absent data.
 */
package com.lantevik.app

/**
 * All defaults let a no-argument call produce an empty snapshot.
 */
data class ContinueWatchingSnapshot(
    val seriesId: String = "",
    val seriesUrl: String = "",
    val seriesTitle: String = "",
    val episodeTitle: String = "",
    val seriesPoster: String = "",
    val episodeId: String = "",
    val season: String = "",
    val episodeNum: String = "",
    val nextQueue: String = "",
    val seriesPosition: Long = 0L,
    val seriesDuration: Long = 0L,
    val movieId: String = "",
    val movieUrl: String = "",
    val movieTitle: String = "",
    val moviePoster: String = "",
    val moviePosition: Long = 0L,
    val movieDuration: Long = 0L
)
