package com.lantevik.app

// Reads the item at the index but assigns no content type.
class Top10SeriesDefaultType(private val items: List<SeriesItem>): (Int) -> Any? by { idx -> items[idx]; null }
