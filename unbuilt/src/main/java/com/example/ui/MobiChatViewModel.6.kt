/*
 * Holds chat screen state as state flows and runs message deletions and a background loop for
 * scheduled messages and reminders. Each deletion first hides the message locally by updating the
 * deleted-id set, the optimistic message map and the pending-send set. It then calls the
 * repository on the IO dispatcher and posts a result string to the feedback flow. The ticker reads
 * a snapshot of the feature store every 15 seconds, sends scheduled messages that are due and
 * fires reminders that are due.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.EncryptedMessage
import com.example.data.FeaturePreferencesStore
import com.example.data.MobiChatRepository
import com.example.data.OzaraTopBannerConfig
import com.example.data.UiState
import com.example.notifications.MobiNotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MobiChatViewModel : ViewModel() {

    val repository: MobiChatRepository = MobiChatRepository.getInstance()

    val appContext: Context = repository.appContext

    /**
     * Property initializers run in declaration order, so the repository must be assigned before
     * appContext, and appContext before this store.
     */
    val featureStore: FeaturePreferencesStore = FeaturePreferencesStore(appContext)

    val topBannerConfig: StateFlow<OzaraTopBannerConfig> = repository.topBannerConfig

    /**
     * Starts as null; each finished delete overwrites it with the latest success or error text.
     */
    val _feedbackMessage = MutableStateFlow<String?>(null)

    // Messages shown locally before the server confirms them, keyed by chatId
    val _optimisticMessages = MutableStateFlow<Map<String, List<EncryptedMessage>>>(emptyMap())
    val _pendingSendIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * In the shown code ids are only ever added to this set, never removed.
     */
    val _deletedMessageIds = MutableStateFlow<Set<String>>(emptySet())

    val browserDraftDriveUrl: StateFlow<String?> = MutableStateFlow(null)
    val browserDraftBannerUrl: StateFlow<String?> = MutableStateFlow(null)

    /**
     * If no banner has this id, the unchanged list is still saved through a copy of the config.
     */
    fun adminDeleteBannerItem(bannerId: String) {
        val cur = topBannerConfig.value
        adminSaveTopBannerConfig(cur.copy(banners = cur.banners.filter { it.id != bannerId }))
    }

    fun deleteMessage(chatId: String, messageId: String) {
        _deletedMessageIds.value = _deletedMessageIds.value + messageId
        // Example: with {"c1":[m1]}, deleting m1 from c1 leaves an empty list, so the key is
        // removed and the map never keeps empty lists.
        val localMap = _optimisticMessages.value.toMutableMap()
        val list = localMap[chatId] ?: emptyList()
        localMap[chatId] = list.filter { it.id != messageId }
        if (localMap[chatId].isNullOrEmpty()) localMap.remove(chatId)
        _optimisticMessages.value = localMap
        _pendingSendIds.value = _pendingSendIds.value - messageId
        // The local removal is not undone if the server call fails; only the feedback text
        // differs.
        viewModelScope.launch(Dispatchers.IO) {
            val r = repository.deleteMessage(chatId, messageId)
            if (r.isSuccess) { refreshStorageBreakdown(); _feedbackMessage.value = "Message deleted" }
            r.exceptionOrNull()?.let { _feedbackMessage.value = sanitizeError(it, "Deleted locally") }
        }
    }

    /**
     * Same local steps as deleteMessage; only the repository call and the feedback strings differ.
     */
    fun deleteMessageForMe(chatId: String, messageId: String) {
        _deletedMessageIds.value = _deletedMessageIds.value + messageId
        val localMap = _optimisticMessages.value.toMutableMap()
        val list = localMap[chatId] ?: emptyList()
        localMap[chatId] = list.filter { it.id != messageId }
        if (localMap[chatId].isNullOrEmpty()) localMap.remove(chatId)
        _optimisticMessages.value = localMap
        _pendingSendIds.value = _pendingSendIds.value - messageId
        viewModelScope.launch(Dispatchers.IO) {
            val r = repository.deleteMessageForMe(chatId, messageId)
            if (r.isSuccess) { refreshStorageBreakdown(); _feedbackMessage.value = "Deleted from your phone" }
            r.exceptionOrNull()?.let { _feedbackMessage.value = sanitizeError(it, "Could not delete message") }
        }
    }

    // Every 15 seconds: sends scheduled messages that are due and fires due reminders
    fun startScheduledAndReminderTicker() {
        // The loop runs until viewModelScope is cancelled, and each call to this method starts
        // another loop.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(15_000L)
                val now = System.currentTimeMillis()
                // The snapshot is taken once per tick, so items added during a tick are handled on
                // the next one.
                val snap = featureStore.state.value

                val dueScheduled = snap.scheduledMessages.filter { it.sendAtMs <= now }
                if (dueScheduled.isNotEmpty()) {
                    val rooms = (chatsState.value as? UiState.Success)?.data
                    val me = (myPublicProfile.value as? UiState.Success)?.data
                    val users = directoryUsers.value
                    // If the profile or the chat list has not loaded, due messages stay in the
                    // store and are tried again on the next tick.
                    if (me != null && rooms != null) {
                        dueScheduled.forEach { sched ->
                            rooms.find { it.id == sched.chatId }?.let { room ->
                                val otherUid = room.memberUids.firstOrNull { it != currentUserId }
                                val other = otherUid?.let { uid -> users.find { it.userId == uid } }
                                repository.sendEncryptedMessage(room, me, other, users, "TEXT", sched.text)
                                    .onFailure { error -> _feedbackMessage.value = sanitizeError(error, "Scheduled message failed to send") }
                            }
                            // The scheduled message is removed even when no loaded room matches
                            // its chatId, so it is dropped without being sent.
                            featureStore.removeScheduledMessage(sched.id)
                        }
                    }
                }

                snap.reminders
                    .filter { !it.fired && it.remindAtMs <= now }
                    .forEach { r ->
                        featureStore.markReminderFired(r.id)
                        // The notification id comes from the reminder id's hashCode, and a blank
                        // preview is replaced with fallback text.
                        MobiNotificationHelper.showBroadcastNotification(appContext, r.id.hashCode(), "Reminder: ${r.chatTitle}", r.previewText.ifBlank { "Tap to review message" })
                    }
            }
        }
    }

}
