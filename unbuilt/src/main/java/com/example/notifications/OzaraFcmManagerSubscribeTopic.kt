/*
 * Subscribes to one validated FCM topic on the IO dispatcher and, on success, adds it to the
 * manager's shared topic list, persists the snapshot and logs an event. Firestore sync runs only
 * when a repository is supplied and a token is already stored. Errors become Result.failure with
 * the message kept in state, and cancellation is rethrown.
 */
package com.example.notifications

import android.content.Context

import com.example.data.MobiChatRepository
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

suspend fun OzaraFcmManager.subscribeTopic(
    topic: String,
    context: Context,
    repository: MobiChatRepository?
): Result<Unit> = withContext(Dispatchers.IO) {
    // Trimming first means " news " is checked and subscribed as "news".
    val clean = topic.trim()
    if (!isValidTopicName(clean)) {
        // Rejected names never reach Firebase and leave state, snapshot and event log unchanged.
        return@withContext Result.failure(IllegalArgumentException("Invalid FCM topic name: $clean"))
    }
    try {
        FirebaseMessaging.getInstance().subscribeToTopic(clean).await()
        // distinct avoids a duplicate when the topic is already listed, and sorting matches the
        // order refreshTokenAndSync stores.
        val nextTopics = _state.value.subscribedTopics
            .plus(clean)
            .distinct()
            .sorted()
        val updated = _state.value.copy(
            subscribedTopics = nextTopics,
            error = null
        )
        _state.value = updated
        persistSnapshot(context, updated)
        appendEvent(context, "Subscribed to topic /topics/$clean")

        // Unlike refreshTokenAndSync, no repository is created here, so a null repository skips
        // the sync.
        if (repository != null && updated.token.isNotBlank()) {
            syncTokenToFirestore(context, repository, updated.token)
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // isBusy is left as it was on this path, since this function never sets it.
        val msg = e.localizedMessage ?: "Topic subscribe failed"
        _state.value = _state.value.copy(error = msg)
        appendEvent(context, "Subscribe failed ($clean): $msg")
        Result.failure(e)
    }
}
