/*
 * Returns null for every argument, so no key is ever produced.
 */
package com.lantevik.app

object MovieDefaultKey: (Any?) -> Nothing? by { null }
