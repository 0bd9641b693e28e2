/*
 * Gives null for every channel, so all list items share one content type.
 */
package com.lantevik.app

object LiveListNullContentType : (LiveChannel) -> Any? {
    override fun invoke(item: LiveChannel): Any? = null
}
