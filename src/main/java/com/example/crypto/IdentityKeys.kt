/*
 * The public half of a user's identity key pair, as MobiLabsCrypto hands it out; an empty value
 * stands for keys not loaded yet.
 */
package com.example.crypto

data class IdentityKeys(
    val publicKeyB64: String = "",
    val fingerprint: String = ""
)
