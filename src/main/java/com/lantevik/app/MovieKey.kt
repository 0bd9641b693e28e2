/*
 * Looks up the VodItem at an index and passes only that item to key.
 */
package com.lantevik.app

class MovieKey(private val key: (VodItem) -> Any, private val items: List<VodItem>): (Int) -> Any by { idx -> key(items[idx]) }
