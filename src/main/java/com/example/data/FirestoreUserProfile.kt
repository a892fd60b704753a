/*
 * Firestore user profile record. The defaults on every property give Kotlin a no-argument
 * constructor, so Firestore can build the object and fill it from a document. Unknown document
 * fields are ignored, and null timestamps are set by the server on write.
 */
package com.example.data

import androidx.annotation.Keep
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@Keep
@IgnoreExtraProperties
data class FirestoreUserProfile(
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    val bio: String? = null,
    val phoneNumber: String? = null,
    val phoneVerified: Boolean = false,
    val isOnline: Boolean = true,
    @field:ServerTimestamp val lastSeen: com.google.firebase.Timestamp? = null,
    @field:ServerTimestamp val createdAt: com.google.firebase.Timestamp? = null,
    @field:ServerTimestamp val updatedAt: com.google.firebase.Timestamp? = null
)
