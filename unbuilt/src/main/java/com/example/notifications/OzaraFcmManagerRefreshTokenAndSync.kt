/*
 * Fetches a Firebase Cloud Messaging registration token on the IO dispatcher, optionally deleting
 * the previous one first, then re-subscribes topics, records the result in the manager's shared
 * state and snapshot, and pushes the token through syncTokenToFirestore. The busy flag is set
 * before any network work and cleared on the success, failure and cancellation paths. Errors come
 * back as Result.failure while coroutine cancellation is rethrown.
 */
package com.example.notifications

import android.content.Context
import android.util.Log

import com.example.data.MobiChatRepository
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

suspend fun OzaraFcmManager.refreshTokenAndSync(
    context: Context,
    forceRegenerate: Boolean,
    repository: MobiChatRepository?
): Result<String> = withContext(Dispatchers.IO) {
    val appCtx = context.applicationContext
    inspectEnvironment(appCtx)

    // Clearing error here means a previous failure message disappears as soon as a new attempt
    // starts.
    _state.value = _state.value.copy(isBusy = true, error = null)
    try {
        val messaging = FirebaseMessaging.getInstance()
        if (forceRegenerate) {
            // Deleting the old token is best effort; a failure does not stop the refresh.
            runCatching { messaging.deleteToken().await() }
            appendEvent(appCtx, "Deleted previous FCM registration token")
        }

        // Trimming before the blank check means a whitespace-only token also takes the failure
        // branch.
        val token = messaging.token.await().trim()
        if (token.isBlank()) {
            throw IllegalStateException("FCM returned an empty token.")
        }

        val topicsToEnsure = _state.value.subscribedTopics.toMutableSet()
        // With no topics recorded yet, the two default topics are used, so a first run subscribes
        // to both.
        if (topicsToEnsure.isEmpty()) {
            topicsToEnsure += "ozara_all"
            topicsToEnsure += "ozara_updates"
        }
        // Each topic subscription is best effort; failures are ignored.
        topicsToEnsure.toList().forEach { topic ->
            if (!isValidTopicName(topic)) return@forEach
            // Topics that fail validation are skipped for Firebase but still stay in the list that
            // gets stored.
            runCatching { messaging.subscribeToTopic(topic).await() }
        }

        // Sorting fixes the stored order, so {ozara_updates, ozara_all} is saved as [ozara_all,
        // ozara_updates].
        val updated = _state.value.copy(
            token = token,
            lastSyncedAtMillis = System.currentTimeMillis(),
            isBusy = false,
            error = null,
            subscribedTopics = topicsToEnsure.toList().sorted()
        )
        _state.value = updated
        persistSnapshot(appCtx, updated)
        appendEvent(appCtx, "FCM token ready (${token.length} chars)")

        // A repository is built from the application context when none is passed, so this path
        // always attempts the Firestore sync.
        val repo = repository ?: MobiChatRepository(appCtx)
        syncTokenToFirestore(appCtx, repo, token)

        Result.success(token)
    } catch (e: CancellationException) {
        _state.value = _state.value.copy(isBusy = false)
        throw e
    } catch (e: Exception) {
        // localizedMessage can be null, so the exception's toString is the fallback text.
        val message = e.localizedMessage ?: e.toString()
        _state.value = _state.value.copy(isBusy = false, error = message)
        appendEvent(appCtx, "FCM token error: $message")
        Log.w("OzaraFcmManager", "Failed to fetch FCM token", e)
        Result.failure(e)
    }
}
