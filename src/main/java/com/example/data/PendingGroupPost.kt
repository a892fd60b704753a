/*
 * Holds one group post waiting for approval: author details, post type, plain content, an
 * encrypted core (Base64 ciphertext, IV and sender public key under a named scheme), optional
 * media, movie listing fields, a status and timestamps.
 */
package com.example.data

import androidx.annotation.Keep

/**
 * Every property has a default, so an instance can be created with no arguments and a blank post
 * starts as a PENDING text message.
 */
@Keep
data class PendingGroupPost(
    val id: String = "",
    val chatId: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val authorAvatarData: String? = null,
    val postType: String = "MESSAGE",
    val content: String = "",
    // ----- ENCRYPTED CORE (MOBI_V2) -----
    val ciphertextB64: String = "",
    val ivB64: String = "",
    val senderPublicKeyB64: String = "",
    val encryptionScheme: String = "MOBI_V2",
    val messageType: String = "TEXT",
    val mediaB64: String? = null,
    val movieTitle: String = "",
    val movieDriveUrl: String = "",
    val movieCategory: String = "Action",
    val moviePriceUgx: Long = 5000,
    val status: String = "PENDING",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null,
)
