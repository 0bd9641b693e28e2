/*
 * Returns null for every argument, so no key is ever produced.
 */
package com.lantevik.app

object SeriesDefaultKey: (Any?) -> Nothing? by { null }
