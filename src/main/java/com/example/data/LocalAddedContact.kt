/*
 * Record of a locally added contact; matchedUserId defaults to null and addedAtMs to creation
 * time.
 */
package com.example.data

data class LocalAddedContact(
    val id: String,
    val contactName: String,
    val phoneDisplay: String,
    val phoneHash: String,
    val countryDial: String = "+256",
    val matchedUserId: String? = null,
    val addedAtMs: Long = System.currentTimeMillis()
)
