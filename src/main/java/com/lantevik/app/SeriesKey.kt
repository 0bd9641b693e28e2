/*
 * Looks up the SeriesItem at an index and passes only that item to key.
 */
package com.lantevik.app

class SeriesKey(private val key: (SeriesItem) -> Any, private val items: List<SeriesItem>): (Int) -> Any by { idx -> key(items[idx]) }
