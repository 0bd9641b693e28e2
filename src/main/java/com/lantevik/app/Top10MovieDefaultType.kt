package com.lantevik.app

// Reads the item at the index but assigns no content type.
class Top10MovieDefaultType(private val items: List<VodItem>): (Int) -> Any? by { idx -> items[idx]; null }
