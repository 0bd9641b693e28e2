/*
 * Holds one account's id, name, portal, user and pass, with creation and last-use timestamps.
 */
package com.lantevik.app

data class IptvAccount(
        val id: String,
        val name: String,
        val portal: String,
        val user: String,
        val pass: String,
        val createdAt: Long = System.currentTimeMillis(),
        val lastUsedAt: Long = System.currentTimeMillis(),
)
