/*
 * Holds a user's public profile, phone verification, public key, presence, account status and
 * timestamps as an immutable value in which every field has a default.
 */
package com.example.data

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming the class, and the all-default parameters
 * give it a no-argument constructor.
 */
@Keep
data class UserPublic(
    val id: String = "",
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    val bio: String? = null,
    val avatarData: String? = null,
    val bannerData: String? = null,
    val avatarUrl: String? = null,

    val phoneHash: String? = null,
    val phoneVerified: Boolean = false,
    val publicKeyB64: String = "",
    val keyFingerprint: String = "",

    val online: Boolean = false,
    val lastSeen: Timestamp? = null,

    val verifiedBlackStar: Boolean = false,
    val accountStatus: String = "ACTIVE",

    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
