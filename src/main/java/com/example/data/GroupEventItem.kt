/*
 * Group chat event, with the uids of members marked as going.
 */
package com.example.data

data class GroupEventItem(
    val id: String,
    val chatId: String,
    val title: String,
    val location: String,
    val eventTimeMs: Long,
    val goingUids: List<String> = emptyList(),
    val createdByName: String = ""
)
