/*
 * An immutable data class in which every field is a String, and equality compares all five fields.
 */
package com.lantevik.app

data class VodItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val extension: String,
    val poster: String
)
