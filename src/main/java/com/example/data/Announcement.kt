/*
 * Announcement whose properties all have defaults, which gives it a no-argument constructor; @Keep
 * stops shrinkers from removing or renaming it.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class Announcement(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val priority: String = "INFO",
    val authorId: String = "",
    val active: Boolean = true,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
