/*
 * A device contact with its display phone and phoneHash. matchedUser is null when no user matches.
 */
package com.example.data

data class DeviceContactCandidate(
    val contactName: String,
    val phoneDisplay: String,
    val phoneHash: String,
    val matchedUser: UserPublic? = null
)
