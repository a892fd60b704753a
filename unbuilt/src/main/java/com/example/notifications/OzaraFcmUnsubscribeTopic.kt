/*
 * Unsubscribes from an FCM topic and, only after Firebase confirms, drops the topic from
 * OzaraFcmManager's shared state, persists that snapshot, logs an event and resyncs the token when
 * a repository and non-blank token exist; any failure sets lastError and returns Result.failure.
 */
package com.example.notifications

import android.content.Context
import com.example.data.MobiChatRepository
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun unsubscribeTopic(
    topic: String,
    context: Context,
    repository: MobiChatRepository?,
): Result<Unit> {
    // Trimmed once so the Firebase call and the list filter use the same name, so " news " is
    // removed as "news".
    val clean = topic.trim()
    return try {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(clean).await()
        val next = OzaraFcmManager._state.value.copy(
            subscribedTopics = OzaraFcmManager._state.value.subscribedTopics.filter { it != clean },
        )
        OzaraFcmManager._state.value = next
        OzaraFcmManager.persistSnapshot(context, next)
        OzaraFcmManager.appendEvent(context, "Unsubscribed from /topics/$clean")
        if (repository != null && next.token.isNotBlank()) {
            OzaraFcmManager.syncTokenToFirestore(context, repository, next.token)
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than being reported as a failed
        // unsubscribe.
        throw e
    } catch (e: Exception) {
        val msg = e.localizedMessage ?: "Topic unsubscribe failed"
        OzaraFcmManager._state.value = OzaraFcmManager._state.value.copy(lastError = msg)
        OzaraFcmManager.appendEvent(context, "Unsubscribe failed ($clean): $msg")
        Result.failure(e)
    }
}
