/*
 * Gives null for every category, so all items share one content type.
 */
package com.lantevik.app

object LiveCategoryRowNullContentType : (LiveCategory) -> Any? {
    override fun invoke(item: LiveCategory): Any? = null
}
