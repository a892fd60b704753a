/*
 * Holds the actions behind the chat settings screens: local storage cleanup, transcript export,
 * feedback text, the one-time welcome notification, identity key sync and presence updates. Most
 * actions launch in viewModelScope and hand their work to the repository, the preferences store or
 * the storage helpers. Results reach the UI as a short string in _feedbackMessage, which
 * clearFeedback resets to null. Presence calls share two fields that throttle repeat sends.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppPreferences
import com.example.data.ChatRoom
import com.example.data.EncryptedMessage
import com.example.data.MobiChatRepository
import com.example.data.PollCodec
import com.example.data.UserPublic
import com.example.data.local.DeviceStorageMonitor
import com.example.data.local.MobiChatDatabase
import com.example.notifications.MobiNotificationHelper
import com.example.storage.DeviceVaultManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appPreferences: AppPreferences,
    private val appContext: Context
) : ViewModel() {

    companion object

    /**
     * Written only by setPresence. Starting at null and 0 means the first online call always
     * passes the throttle.
     */
    private var lastPresenceSent: Boolean? = null
    private var lastPresenceSentAtMs: Long = 0L

    // --- HISTORY & BACKUP SETTINGS ---

    /** Deletes only large videos & old photos; all text stays. */
    fun deleteLargeMediaKeepingText(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val freed = DeviceStorageMonitor.deleteLargeMediaKeepingText(
                appContext,
                MobiChatDatabase.getInstance(appContext).localChatDao(),
                chatId
            )
            refreshStorageBreakdown()
            // Values of 1 MiB or more show one decimal in MB, so 3,145,728 bytes gives "3.0 MB".
            // Smaller values show whole KB, so 512,000 gives "500 KB". A negative count is shown
            // as 0 KB.
            val label = if (freed >= 1024L * 1024) {
                "${"%.1f".format(freed / (1024f * 1024f))} MB"
            } else {
                "${(freed / 1024L).coerceAtLeast(0)} KB"
            }
            _feedbackMessage.value = "Cleaned big videos & old photos ($label freed, text messages kept)"
        }
    }

    fun clearSyncedCache() {
        viewModelScope.launch(Dispatchers.IO) {
            val freed = DeviceVaultManager.clearSyncedCache(appContext)
            refreshStorageBreakdown()
            // The MB figure comes from the KB count, so 2,097,152 bytes gives 2048 KB and then
            // "2.0 MB".
            val kb = (freed / 1024L).coerceAtLeast(0)
            val label = if (kb >= 1024L) "${"%.1f".format(kb / 1024f)} MB" else "$kb KB"
            _feedbackMessage.value = "Cleared cache ($label freed)"
        }
    }

    fun exportChatTranscript(chat: ChatRoom, messages: List<EncryptedMessage>) {
        viewModelScope.launch(Dispatchers.IO) {
            val dir = directoryUsers.value
            // The formatter is created on each call and used only inside this coroutine.
            val fmt = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
            val lines = messages.map { msg ->
                val decoded = decryptMessage(chat, msg, dir)
                // A message without createdAt gets empty brackets, as in "[] Member: hi".
                val ts = msg.createdAt?.toDate()?.let { fmt.format(it) } ?: ""
                val sender = msg.senderName.ifBlank { "Member" }
                // FILE uses fileName when it is not null and falls back to the decrypted text
                // otherwise. A POLL that PollCodec cannot decode becomes "[Poll]". AUDIO with no
                // duration shows "0s".
                val body = when (msg.messageType) {
                    "FILE" -> "[File] ${msg.fileName ?: decoded.plaintext}"
                    "POLL" -> PollCodec.decode(decoded.plaintext)
                        ?.let { "[Poll] ${it.question}: ${it.options.joinToString(" | ")}" }
                        ?: "[Poll]"
                    "AUDIO" -> "[Voice note ${msg.audioDurationSec ?: 0L}s]"
                    "IMAGE" -> "[Photo] ${decoded.plaintext}"
                    "VIDEO" -> "[Video] ${decoded.plaintext}"
                    else -> decoded.plaintext
                }
                "[$ts] $sender: $body"
            }
            // A blank title falls back to the chat id. A null uri is treated as a failed export.
            val uri = DeviceVaultManager.exportChatTranscriptToFile(
                appContext,
                chat.title.ifBlank { chat.id },
                lines
            )
            if (uri != null) {
                // The UI handoff runs on the main thread. The feedback line that follows runs back
                // on the IO dispatcher.
                withContext(Dispatchers.Main) {
                    exportChatTranscriptUi(uri, chat)
                }
                _feedbackMessage.value = "Chat transcript exported to OLI OTYA Documents"
            } else {
                _feedbackMessage.value = "Could not export chat transcript"
            }
        }
    }

    // --- FEEDBACK MESSAGING ---
    private val _feedbackMessage = MutableStateFlow<String?>(null)
    fun clearFeedback() { _feedbackMessage.value = null }
    fun showFeedback(msg: String) { _feedbackMessage.value = msg }

    fun triggerWelcomeNotificationIfNeeded(profile: UserPublic) {
        viewModelScope.launch {
            // first() reads the stored flag once. The flag is marked before the notification is
            // shown, so a later call finds it already set.
            val alreadyNotified = appPreferences.welcomeNotifiedFlow.first()
            if (!alreadyNotified) {
                appPreferences.markWelcomeNotified()
                val name = profile.displayName.ifBlank { profile.username }
                MobiNotificationHelper.showWelcomeNotification(appContext, name, profile.avatarData)
            }
        }
    }

    fun syncIdentityKeyIfNeeded(myProfile: UserPublic) {
        viewModelScope.launch {
            repository.syncIdentityPublicKeyIfNeeded(myProfile)
        }
    }

    /**
     * Updates online presence. [force] bypasses the throttle; offline is only sent when forced.
     */
    fun setPresence(online: Boolean, force: Boolean = false) {
        // Unforced offline calls are always dropped. An unforced repeat of the same online value
        // within 600,000 ms is also dropped. For example, after a send at t=0, a call at t=300,000
        // is ignored and a call at t=600,000 is sent.
        if (!force && !online) return
        val now = System.currentTimeMillis()
        if (!force && lastPresenceSent == online && now - lastPresenceSentAtMs < 10 * 60 * 1000L) return
        // Both fields are updated before the launch, so rapid calls are throttled even if the
        // first repository update has not finished.
        lastPresenceSent = online
        lastPresenceSentAtMs = now
        viewModelScope.launch { repository.updatePresence(online) }
    }

}
