/*
 * Caches incoming chat documents in the local database and posts a message notification when a
 * chat has changed since it was last seen. It returns at once when there is no signed-in user or
 * session, or when the keep-alive service is explicitly stopped. For each document it reads the
 * chat fields and upserts a local row. It then compares the timestamp, preview and sender against
 * values stored per chat in private SharedPreferences and lets NotificationDecisionHelper decide
 * whether to notify. All preference writes share one editor, which is applied once after the loop.
 */
package com.example.service

import android.content.Context
import android.content.SharedPreferences
import com.example.data.AppPreferences
import com.example.data.UserSessionStore
import com.example.data.local.LocalChatEntity
import com.example.data.local.LocalMessageEntity
import com.example.data.local.MobiChatDatabase
import com.example.notifications.MobiNotificationHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.first

/**
 * Processes Firestore chat snapshots, caches them locally and posts
 * Android notifications for new chat updates.
 */
object MobiBackgroundNotifier {

    suspend fun processChatSnapshotsAndNotify(context: Context, docs: List<DocumentSnapshot>) {
        val ctx = context.applicationContext
        // An exception from FirebaseAuth is treated the same as being signed out.
        val uid = runCatching { FirebaseAuth.getInstance().currentUser?.uid }.getOrNull() ?: return
        val session = UserSessionStore.currentSession(ctx) ?: return
        if (MobiKeepAliveService.isExplicitlyStopped(ctx)) return

        val prefs = seenPrefs(ctx)
        // If opening the database throws, dao is null, so caching is skipped but notifications
        // still run.
        val dao = runCatching { MobiChatDatabase.getInstance(ctx).localChatDao() }.getOrNull()
        val editor = prefs.edit()
        var dirty = false
        // Chats muted in the chat list ("Notifications muted") post nothing.
        val muted = runCatching { AppPreferences(ctx).mutedChatIdsFlow.first() }.getOrDefault(emptySet())

        for (doc in docs) {
            val chatId = doc.id
            // A missing or blank chatType becomes DIRECT. A group without a title shows "# " plus
            // its id, for example "# abc".
            val chatType = doc.getString("chatType").orEmpty().ifBlank { "DIRECT" }
            val title = doc.getString("title").orEmpty().ifBlank {
                if (chatType == "GROUP") "# $chatId" else "Chat"
            }
            val preview = doc.getString("lastMessagePreview").orEmpty()
            val senderId = doc.getString("lastSenderId")
            // ESTIMATE gives a local estimate for a server timestamp that is still pending instead
            // of null. A document with neither timestamp is skipped entirely, with no cache row
            // and no preference change.
            val updatedMs = doc.getTimestamp("updatedAt", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)?.toDate()?.time
                ?: doc.getTimestamp("createdAt", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)?.toDate()?.time
                ?: continue

            // A missing field gives an empty list, and elements that are not strings are dropped.
            val memberUids = (doc.get("memberUids") as? List<*>)
                ?.filterIsInstance<String>()
                .orEmpty()

            // Upsert failures are swallowed, so one bad row never stops the loop.
            dao?.runCatching {
                upsertChat(
                    LocalChatEntity(
                        id = chatId,
                        chatType = chatType,
                        title = title,
                        lastMessagePreview = preview,
                        lastSenderId = senderId,
                        updatedAtMs = updatedMs,
                        memberUidsJson = LocalMessageEntity.encodeStringList(memberUids)
                    )
                )
            }

            val tsKey = "chat_ts_$chatId"
            val prevTs = prefs.getLong(tsKey, 0L)
            // First time this chat is seen: only record a baseline, never notify.
            if (prevTs == 0L) {
                editor.putLong(tsKey, updatedMs)
                dirty = true
                continue
            }

            // Entries whose key is not a String or whose value is not a Number are dropped, and
            // values are converted to Long.
            val typingMap = (doc.get("typingUids") as? Map<*, *>)
                ?.mapNotNull { (k, v) ->
                    val uidKey = k as? String ?: return@mapNotNull null
                    val ts = (v as? Number)?.toLong() ?: return@mapNotNull null
                    uidKey to ts
                }
                ?.toMap()
                ?: emptyMap()

            val shouldNotify = NotificationDecisionHelper.shouldNotifyChatUpdate(
                currentUid = uid,
                lastSenderId = senderId,
                newUpdatedAtMs = updatedMs,
                lastNotifiedAtMs = prevTs,
                newPreview = preview,
                prevPreview = prefs.getString("chat_prev_$chatId", null),
                prevSenderId = prefs.getString("chat_sender_$chatId", null),
                newTypingUids = typingMap
            )

            // The new state is stored whether or not a notification is posted, so the next call
            // compares against this update.
            editor.putLong(tsKey, updatedMs)
                .putString("chat_prev_$chatId", preview)
                .putString("chat_sender_$chatId", senderId)
            dirty = true

            if (shouldNotify) {
                // Skip the notification when that chat is currently open in the foreground UI.
                val keepAliveOpen = MobiKeepAliveService.isUiForeground() &&
                    MobiKeepAliveService.getActiveForegroundChatId() == chatId
                if (!keepAliveOpen && chatId !in muted) {
                    // For the preview "Team: hi there", the sender is "Team" and the body is "hi
                    // there". Without a colon, the sender falls back to the title and the body is
                    // the whole preview.
                    val sender = preview.substringBefore(":", "").trim().ifBlank { title }
                    val body = preview.substringAfter(":", preview).trim().ifBlank { "New message" }
                    MobiNotificationHelper.showIncomingMessageNotification(
                        context = ctx,
                        chatId = chatId,
                        senderName = sender,
                        previewText = body,
                        unreadCount = 1,
                        isGroup = chatType == "GROUP",
                        groupTitle = if (chatType == "GROUP") title else "",
                        groupColorHex = doc.getString("groupColor") ?: "#25D366",
                        recipientName = session.displayName
                    )
                }
            }
        }

        // This is skipped when nothing changed, for example with an empty list or when every
        // document lacked timestamps.
        if (dirty) editor.apply()
    }

    /**
     * This one file holds every chat_ts_, chat_prev_ and chat_sender_ key.
     */
    private fun seenPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("mobichat_notif_seen", Context.MODE_PRIVATE)
}
