/*
 * Maps a lazy-list index to its channel's content type; an out-of-range index throws.
 */
package com.lantevik.app

class LiveListContentType(
    private val contentType: (LiveChannel) -> Any?,
    private val items: List<LiveChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
