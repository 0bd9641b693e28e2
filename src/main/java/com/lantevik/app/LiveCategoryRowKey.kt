/*
 * Maps a lazy-list index to the stable key of its category.
 */
package com.lantevik.app

class LiveCategoryRowKey(
    private val key: (LiveCategory) -> Any,
    private val items: List<LiveCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
