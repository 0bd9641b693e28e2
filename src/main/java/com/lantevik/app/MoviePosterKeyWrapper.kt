package com.lantevik.app

// Maps a list index to the key of the item at that index.
private class MoviePosterKeyWrapper(
        private val key: (Any) -> Any?,
        private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when the index is outside items.
     */
    override fun invoke(index: Int) = key(items[index])
}
