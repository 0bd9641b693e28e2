/*
 * Builds candidate stream URLs for a portal, dropping its trailing slash and URL-encoding the
 * trimmed credentials.
 */
package com.lantevik.app

import java.net.URLEncoder

/**
 * Returns the HLS, transport-stream and extensionless forms, in that order.
 */
fun buildLiveUrls(portal: String, user: String, pass: String, channelId: String): ArrayList<String> {
    val base = portal.trim().removeSuffix("/")
    val u = URLEncoder.encode(user.trim(), "UTF-8")
    val p = URLEncoder.encode(pass.trim(), "UTF-8")
    return arrayListOf(
        "$base/live/$u/$p/$channelId.m3u8",
        "$base/live/$u/$p/$channelId.ts",
        "$base/live/$u/$p/$channelId",
    )
}

/**
 * The given extension goes first, with blank meaning mp4 and a leading dot dropped; distinct
 * removes repeats, so "mkv" yields mkv, mp4, ts.
 */
fun buildMovieUrls(portal: String, user: String, pass: String, movieId: String, extension: String): ArrayList<String> {
    val base = portal.trim().removeSuffix("/")
    val u = URLEncoder.encode(user.trim(), "UTF-8")
    val p = URLEncoder.encode(pass.trim(), "UTF-8")
    return arrayListOf(
        "$base/movie/$u/$p/$movieId.${extension.ifBlank { "mp4" }.removePrefix(".")}",
        "$base/movie/$u/$p/$movieId.mp4",
        "$base/movie/$u/$p/$movieId.mkv",
        "$base/movie/$u/$p/$movieId.ts",
    ).distinct().toCollection(ArrayList())
}
