package com.lantevik.app

/**
 * Key selector that returns null for every item, whatever its type.
 */
private object SeriesPosterNullKey : (Any) -> Void? {
    override fun invoke(item: Any) = null
}
