/*
 * Pairs the EncryptedMessage with its plaintext and optional file bytes. decryptedOk defaults to
 * true.
 */
package com.example.data

data class DecryptedChatMessage(
    val raw: EncryptedMessage,
    val plaintext: String,
    val fileBytes: ByteArray? = null,
    val decryptedOk: Boolean = true
)
