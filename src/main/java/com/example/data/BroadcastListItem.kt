/*
 * Holds a named broadcast list: its recipients' user IDs and its creation time in milliseconds.
 */
package com.example.data

data class BroadcastListItem(
    val id: String,
    val name: String,
    val recipientUids: List<String>,
    val createdAtMs: Long
)
