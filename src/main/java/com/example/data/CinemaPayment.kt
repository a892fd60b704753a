/*
 * Describes one payment a user makes for a group and movie, with status and review fields. Every
 * property has a default, so the class also gets a no-argument constructor.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class CinemaPayment(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val userPhone: String = "",
    val groupId: String = "",
    val groupName: String = "",
    val groupAdminId: String = "",
    val targetType: String = "MOVIE",
    val movieId: String = "",
    val movieTitle: String = "",
    val planKey: String = "SINGLE",
    val planLabel: String = "Single Movie",
    val amountUgx: Long = 5000,
    val method: String = "MTN",
    val merchantCode: String = "",
    val merchantName: String = "",
    val transactionId: String = "",
    val status: String = "PENDING",
    val rejectionReason: String = "",
    val reviewedBy: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
