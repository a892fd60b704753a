/*
 * Describes one report a user files about a group's movie, starting with status OPEN.
 */
package com.example.data

import androidx.annotation.Keep

/**
 * Keeps class and property names intact under shrinking.
 */
@Keep
data class CinemaReport(
    val id: String = "",
    val groupId: String = "",
    val groupName: String = "",
    val movieId: String = "",
    val reporterId: String = "",
    val reporterName: String = "",
    val reason: String = "",
    val details: String = "",
    val status: String = "OPEN",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
