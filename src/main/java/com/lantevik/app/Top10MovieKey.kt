/*
 * Maps an index to a key built from both the index and the VodItem at that index.
 */
package com.lantevik.app

class Top10MovieKey(private val key: (Int, VodItem) -> Any, private val items: List<VodItem>): (Int) -> Any by { idx -> key(idx, items[idx]) }
