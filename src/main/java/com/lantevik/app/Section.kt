/*
 * The app's top-level navigation sections.
 */
package com.lantevik.app

enum class Section { HOME, LIVE, MOVIES, SERIES, FAVORITES, SETTINGS }
