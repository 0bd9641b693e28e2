/*
 * Maps a lazy-list index to its category's content type; an out-of-range index throws.
 */
package com.lantevik.app

class LiveCategoryRowContentType(
    private val contentType: (LiveCategory) -> Any?,
    private val items: List<LiveCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
