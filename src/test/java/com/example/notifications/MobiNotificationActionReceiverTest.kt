/*
 * Follows a reply typed into a message notification through to an encrypted message that the other
 * user can read. One user sends the other a message, and the recipient signs in and is shown the
 * notification. The test then fires the reply action's PendingIntent with RemoteInput results, as
 * the system would. Finally the sender signs in, waits for the second message in the chat and
 * decrypts it.
 */
package com.example.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import androidx.core.os.bundleOf
import com.example.Users
import com.example.crypto.MobiLabsCrypto
import com.example.data.MobiChatRepository
import com.example.data.observeMessages
import com.example.onMain
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobiNotificationActionReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = MobiChatRepository(app)

    @After
    fun signOut() {
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    @Test
    fun aDirectReplyFromTheNotificationSendsAnEncryptedMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ann = Users.onboard(repo, "r1-ann", "Ann")
        val ben = Users.onboard(repo, "r1-ben", "Ben")
        val chat = Users.send(repo, ann, ben, "lunch?")
        Users.signInAs(ben.userId, ben.displayName)
        MobiNotificationHelper.showIncomingMessageNotification(app, chat.id, "Ann", "🔒 Encrypted message", 1, recipientName = "Ben")

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is posted under the hash code of the chat id and carries a single
        // action, the reply.
        val reply = notifications.getNotification(chat.id.hashCode()).actions.single()
        // The typed text goes under KEY_TEXT_REPLY, where the receiver reads it back through
        // RemoteInput.
        val typed = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, bundleOf(MobiNotificationHelper.KEY_TEXT_REPLY to "on my way")) }
        reply.actionIntent.send(app, 0, typed)
        // The notification's title changes to Sent once the reply has gone out.
        runMainLooperUntil { notifications.getNotification(chat.id.hashCode()).extras.getString(Notification.EXTRA_TITLE) == "Sent" }

        Users.signInAs(ann.userId, ann.displayName)
        val answer = onMain { repo.observeMessages(chat.id, 10).first { it.size == 2 } }.last()
        assertEquals(ben.userId, answer.senderId)
        // Decrypting with the recipient's uid and the sender's public key yields the typed text.
        assertEquals("on my way", String(MobiLabsCrypto.decryptDirectMessage(app, ann.userId, answer.senderPublicKeyB64, answer.ciphertextB64, answer.ivB64)!!))
    }
}
