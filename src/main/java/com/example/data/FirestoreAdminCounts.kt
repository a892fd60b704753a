/*
 * Holds admin totals for users, online users and chats, plus loading, error and update-time
 * fields.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class FirestoreAdminCounts(
    val isLoading: Boolean = false,
    val totalUsers: Int = 0,
    val onlineUsers: Int = 0,
    val totalChats: Int = 0,
    val errorMessage: String? = null,
    val lastUpdatedMs: Long = 0L,
)
