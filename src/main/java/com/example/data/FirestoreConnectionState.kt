/*
 * Describes a Firestore connection check: project, database and auth identity, sign-in and
 * checking flags, latency and timestamps. isConnected starts as null, which stays distinct from an
 * explicit false.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class FirestoreConnectionState(
    val projectId: String = "",
    val databaseId: String = "",
    val authEmail: String = "",
    val authUid: String = "",
    val isFirebaseSignedIn: Boolean = false,
    val isChecking: Boolean = false,
    val isConnected: Boolean? = null,
    val hasPricingDoc: Boolean = false,
    val errorMessage: String? = null,
    val latencyMs: Long = 0L,
    val lastCheckedMs: Long = 0L,
)
