/*
 * Returns null for every argument, so all items share one content type.
 */
package com.lantevik.app

object MovieDefaultContentType: (Any?) -> Nothing? by { null }
