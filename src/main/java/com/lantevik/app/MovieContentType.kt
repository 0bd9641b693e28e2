/*
 * Looks up the VodItem at an index and returns whatever contentType gives for it.
 */
package com.lantevik.app

class MovieContentType(private val contentType: (VodItem) -> Any?, private val items: List<VodItem>): (Int) -> Any? by { idx -> contentType(items[idx]) }
