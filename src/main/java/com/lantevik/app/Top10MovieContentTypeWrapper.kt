package com.lantevik.app

// Maps a list index to the content type of the item at that index.
private class Top10MovieContentTypeWrapper(
        private val contentType: (Any) -> Any?,
        private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when the index is outside items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
