/*
 * Matches channel names against a search query. Both sides get the same normalization, and the
 * query is split into words. A name matches when it contains every word as a substring, in any
 * order.
 */
package com.lantevik.app

import java.text.Normalizer
import java.util.Locale

private val liveSearchMarks = "\\p{M}+".toRegex()
private val liveSearchSeparators = "[\\p{P}\\p{S}]+".toRegex()
private val liveSearchWhitespace = "\\s+".toRegex()

fun liveNameMatchesQuery(channelName: String, rawQuery: String): Boolean {
    return liveMatchesIndexedName(normalizeLiveSearchText(channelName), liveSearchWords(rawQuery))
}

fun liveSearchWords(rawQuery: String): List<String> {
    val query = normalizeLiveSearchText(rawQuery)
    // A query that is empty or only punctuation yields no words. Splitting on one space is enough
    // because normalization already trimmed the ends and collapsed runs, so "  Café—Bar " gives
    // ["cafe", "bar"].
    return if (query.isEmpty()) emptyList() else query.split(' ')
}

fun liveMatchesIndexedName(normalizedName: String, words: List<String>): Boolean {
    // Words match as substrings, not whole words, and their order is ignored, so "canal uno hd"
    // matches ["hd", "un"]. With no words, all() is true and every name matches.
    return words.all { normalizedName.contains(it) }
}

// Strips diacritics, lowercases, and turns punctuation/symbol runs and whitespace runs into single spaces.
fun normalizeLiveSearchText(value: String): String {
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(liveSearchMarks, "")
        .lowercase(Locale.ROOT)
        .replace(liveSearchSeparators, " ")
        .trim()
        .replace(liveSearchWhitespace, " ")
}
