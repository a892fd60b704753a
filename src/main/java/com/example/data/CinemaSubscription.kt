/*
 * Holds one user's subscription to a group, with plan, price in UGX, payment id and validity
 * window, and decides from the active flag and expiresAt whether it grants access now.
 */
package com.example.data

import androidx.annotation.Keep
import com.google.firebase.Timestamp

// ── Group Subscription ────────────────────────────────────────────────────────
@Keep
data class CinemaSubscription(
    val id: String = "",
    val groupId: String = "",
    val groupAdminId: String = "",
    val userId: String = "",
    val userName: String = "",
    val userPhone: String = "",
    val planKey: String = "1D",
    val planLabel: String = "1 Day Pass",
    val amountUgx: Long = 8000L,
    val paymentId: String = "",
    val active: Boolean = true,
    val startsAt: Timestamp? = null,
    val expiresAt: Timestamp? = null,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
) {
    /**
     * nowMs defaults to the device clock, and a caller can pass a fixed time instead.
     */
    fun isCurrentlyValid(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!active) return false
        // A missing expiresAt means the subscription is not valid, even when it is active.
        val expires = expiresAt?.toDate() ?: return false
        // The end is exclusive: nowMs 5000 against an expiry of 5000 gives false.
        return nowMs < expires.time
    }
}
