/*
 * Handles Firebase Cloud Messaging callbacks by passing each one to OzaraFcmManager. A refreshed
 * token is handed over locally and, if a user is signed in, synced to Firestore on a background
 * coroutine. An incoming message is recorded first, and the recorded fields build the
 * notification. Deleted, sent and send-error callbacks are only logged as service events.
 */
package com.example.notifications

import android.content.Context
import android.util.Log
import com.example.data.MobiChatRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class OzaraFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones on this scope, and the IO
     * dispatcher keeps Firestore work off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "FCM token refreshed")
        OzaraFcmManager.onNewTokenReceived(applicationContext, token)
        // Without a signed-in user the Firestore sync is skipped, but the token has already
        // reached OzaraFcmManager.
        val hasUser = FirebaseAuth.getInstance().currentUser != null
        if (hasUser) {
            serviceScope.launch {
                // runCatching discards any exception from building the repository or syncing, so
                // the service is not brought down by it.
                runCatching {
                    val repository = MobiChatRepository(requireNotNull(applicationContext))
                    OzaraFcmManager.syncTokenToFirestore(applicationContext, repository, token)
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val recorded = OzaraFcmManager.recordIncomingRemoteMessage(applicationContext, message)
        // The notification id is the hash of messageId, or of the recorded id when messageId is
        // blank, so equal ids always map to the same notification id. A blank title is shown as
        // "OZARA+".
        MobiNotificationHelper.showBroadcastNotification(
            context = applicationContext,
            notificationId = recorded.messageId.ifBlank { recorded.id }.hashCode(),
            title = recorded.title.ifBlank { "OZARA+" },
            messageBody = recorded.body
        )
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        OzaraFcmManager.recordServiceEvent(applicationContext, "FCM onDeletedMessages callback")
    }

    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
        OzaraFcmManager.recordServiceEvent(applicationContext, "FCM onMessageSent id=$msgId")
    }

    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
        OzaraFcmManager.recordServiceEvent(
            applicationContext,
            "FCM onSendError id=$msgId err=${exception.localizedMessage ?: "error"}"
        )
    }

    companion object {
        private const val TAG = "OzaraFcmService"
    }
}
