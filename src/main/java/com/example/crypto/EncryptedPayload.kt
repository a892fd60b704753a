/*
 * One AES-GCM sealed message: Base64 ciphertext (tag appended), its IV, and the sender's public key.
 */
package com.example.crypto

data class EncryptedPayload(
    val ciphertextB64: String,
    val ivB64: String,
    val senderPublicKeyB64: String
)
