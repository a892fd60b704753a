/*
 * Stores the signed-in user's push token and topic settings in a per-user Firestore document,
 * returning its path or the failure. It trims the token, reads any existing document, builds the
 * payload, then updates or creates it.
 */
package com.example.data

import com.google.firebase.firestore.FieldValue
import java.util.concurrent.CancellationException

internal suspend fun MobiChatRepository.syncFcmDeviceToken(
    fcmToken: String,
    topics: List<String>,
    notificationsEnabled: Boolean
): Result<String> {
    val cleanToken = fcmToken.trim()
    if (cleanToken.isBlank()) return Result.failure(IllegalArgumentException("Blank FCM token"))
    val u = auth.currentUser ?: return Result.failure(IllegalStateException("Not signed in to Firebase Auth"))
    val uid = u.uid
    val path = "fcmDevices/$uid"

    try {
        val session = UserSessionStore.session.value
        // The in-memory cache is tried before local storage, and each profile field falls back to
        // the session, then the auth user, then an empty string.
        val cachedProfile = myProfileCache.value[uid] ?: loadLocalProfileCache(uid)
        val docRef = db.collection("fcmDevices").document(uid)
        // A failed read fails the sync rather than being treated as "no existing document"
        val existing = docRef.get().awaitTask()
        // Topics are deduplicated and sorted, so [b, a, b] is stored as [a, b].
        val payload = hashMapOf<String, Any?>(
            "userId" to uid,
            "username" to (cachedProfile?.username ?: session?.username ?: ""),
            "displayName" to (cachedProfile?.displayName ?: session?.displayName ?: u.displayName ?: ""),
            "email" to (u.email ?: session?.email ?: ""),
            "fcmToken" to cleanToken,
            "platform" to "android",
            "appVersion" to "12.0 (12)",
            "topics" to topics.distinct().sorted(),
            "notificationsEnabled" to notificationsEnabled,
            "updatedAtMs" to System.currentTimeMillis(),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        // Firestore update fails on a missing document, so a new one is written with set, and only
        // then gets createdAt.
        if (existing?.exists() == true) {
            docRef.update(payload).awaitTask()
        } else {
            payload["createdAt"] = FieldValue.serverTimestamp()
            docRef.set(payload).awaitTask()
        }

        markCloudHealthy()
        return Result.success(path)
    } catch (e: CancellationException) {
        // Rethrown so that caller cancellation is never recorded as a Firestore error.
        throw e
    } catch (e: Exception) {
        recordFirestoreError(e, OperationType.WRITE, path)
        return Result.failure(e)
    }
}
