/*
 * Handles a notification's direct-reply broadcast. It reads the typed text and chat id, sends the
 * text as an encrypted message for the stored session on an IO coroutine, then posts a
 * confirmation under the same notification id. Blank input, a missing session or any exception
 * cancels that notification instead.
 */
package com.example.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.example.R
import com.example.data.ChatRoom
import com.example.data.MobiChatRepository
import com.example.data.UserPublic
import com.example.data.UserSessionStore
import com.example.data.sendEncryptedMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MobiNotificationActionReceiver : BroadcastReceiver() {

 companion object {
 const val ACTION_DIRECT_REPLY = "com.example.mobichat.ACTION_DIRECT_REPLY"
 }

 override fun onReceive(context: Context, intent: Intent) {
 val action = intent.action ?: return
 when (action) {
 ACTION_DIRECT_REPLY -> handleDirectReply(context, intent)
 }
 }

 private fun handleDirectReply(context: Context, intent: Intent) {
 val results = RemoteInput.getResultsFromIntent(intent)
 // Missing results or a missing key become an empty string, which the blank check below catches.
 val replyText = results?.getCharSequence(MobiNotificationHelper.KEY_TEXT_REPLY)?.toString()?.trim().orEmpty()
 val chatId = intent.getStringExtra(MobiNotificationHelper.EXTRA_OPEN_CHAT_ID)
.orEmpty()
 // Without an explicit id, the chat id's hash code serves as the notification id.
 val notificationId = intent.getIntExtra(MobiNotificationHelper.EXTRA_NOTIFICATION_ID, chatId.hashCode())

if(replyText.isBlank() || chatId.isBlank()) {
 cancelSilently(context, notificationId)
return
}

 // goAsync keeps the broadcast alive past onReceive; the finally block calls finish once the
 // coroutine ends.
 val pending = goAsync()
CoroutineScope(Dispatchers.IO).launch {
 try {
 val appContext = context.applicationContext
 val session = UserSessionStore.currentSession(appContext)
 if(session != null) {
 val repo = MobiChatRepository(appContext)
 val senderPublic = UserPublic(
 userId = session.uid,
 id = session.uid,
 username = session.username,
 displayName = session.displayName
)
 // Built from the id alone: ids starting with dm_ become DIRECT, others GROUP, with the sender as
 // the only member.
 val chat = ChatRoom(
 id = chatId,
 chatType = if(chatId.startsWith("dm_")) "DIRECT" else "GROUP",
 title = chatId,
 memberUids = listOf(session.uid)
)
 repo.sendEncryptedMessage(
 chat = chat,
 sender = senderPublic,
 peer = null,
 allUsers = emptyList(),
 messageType = "TEXT",
 text = replyText
)
} else {
 cancelSilently(context, notificationId)
 return@launch
}
 if(MobiNotificationHelper.hasNotificationPermission(context)) {
 // Reusing the notification id replaces the original notification; setTimeoutAfter removes this
 // one after 1800 ms.
 val confirm = NotificationCompat.Builder(context, MobiNotificationHelper.CHANNEL_ID)
.setSmallIcon(R.drawable.ic_notif_mobichat)
.setContentTitle("Sent")
.setContentText(
 "You: $replyText"
)
.setAutoCancel(true)
.setTimeoutAfter(1800L)
.build()
 try {
 NotificationManagerCompat.from(context).notify(notificationId, confirm)
} catch(e: SecurityException) { }
}
} catch(e: Exception) {
 cancelSilently(context, notificationId)
} finally {
pending.finish()
}
}
}

 private fun cancelSilently(ctx: Context, notificationId: Int) {
 try { NotificationManagerCompat.from(ctx).cancel(notificationId) } catch(e: SecurityException) {}
}
}
