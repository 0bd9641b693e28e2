/*
 * Looks up the SeriesItem at an index and returns whatever contentType gives for it.
 */
package com.lantevik.app

class SeriesContentType(private val contentType: (SeriesItem) -> Any?, private val items: List<SeriesItem>): (Int) -> Any? by { idx -> contentType(items[idx]) }
