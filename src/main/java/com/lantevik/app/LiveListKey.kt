/*
 * Maps a lazy-list index to the stable key of its channel.
 */
package com.lantevik.app

class LiveListKey(
    private val key: (LiveChannel) -> Any,
    private val items: List<LiveChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
