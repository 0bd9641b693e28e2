/*
 * Maps an index to a key built from both the index and the SeriesItem at that index.
 */
package com.lantevik.app

class Top10SeriesKey(private val key: (Int, SeriesItem) -> Any, private val items: List<SeriesItem>): (Int) -> Any by { idx -> key(idx, items[idx]) }
