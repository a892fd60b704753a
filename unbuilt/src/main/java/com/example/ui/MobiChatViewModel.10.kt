/*
 * Handles chat-list and settings actions for the UI. Each action writes to AppPreferences,
 * FeaturePreferencesStore, ChatDraftsStore or the repository, then posts a short confirmation
 * string to a feedback state flow. Toggle actions run in viewModelScope and word their message
 * from the new state that the preferences call returns. Drafts are saved synchronously, and the
 * whole draft map is reloaded into state after each change. Storage figures are computed on the IO
 * dispatcher from the local database, and enabling video auto-delete runs a cleanup followed by a
 * storage refresh.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppPreferences
import com.example.data.ChatDraftsStore
import com.example.data.FeaturePreferencesStore
import com.example.data.MobiChatRepository
import com.example.data.local.DeviceStorageMonitor
import com.example.data.local.MobiChatDatabase
import com.example.storage.DeviceVaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appPreferences: AppPreferences,
    private val appContext: Context
) : ViewModel() {

    /**
     * Built from the application context, so it lives as long as the view model; several settings
     * write both here and to AppPreferences to keep the two stores in step.
     */
    private val featureStore = FeaturePreferencesStore(appContext)

    /**
     * Null until refreshStorageBreakdown first finishes, so observers must read null as not yet
     * computed.
     */
    private val _storageBreakdown = MutableStateFlow<DeviceVaultManager.StorageBreakdown?>(null)
    /**
     * Keyed by chat id and replaced wholesale with the stored map after every save or clear, never
     * patched.
     */
    private val _chatDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _perChatStorage = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * Each action overwrites this, so only the most recent confirmation is held.
     */
    private val _feedbackMessage = MutableStateFlow<String?>(null)

    companion object

    fun togglePinChat(chatId: String) {
        viewModelScope.launch { appPreferences.togglePinChat(chatId) }
    }

    fun toggleMuteChat(chatId: String) {
        viewModelScope.launch {
            // The call returns the state after toggling, so true means the chat is now muted.
            val muted = appPreferences.toggleMuteChat(chatId)
            _feedbackMessage.value = if (muted) "Notifications muted" else "Notifications unmuted"
        }
    }

    fun toggleArchiveChat(chatId: String) {
        viewModelScope.launch {
            val archived = appPreferences.toggleArchiveChat(chatId)
            _feedbackMessage.value = if (archived) "Chat archived" else "Chat unarchived"
        }
    }

    fun toggleStarMessage(messageId: String) {
        viewModelScope.launch {
            val starred = appPreferences.toggleStarMessage(messageId)
            _feedbackMessage.value = if (starred) "Message starred ★" else "Removed from starred"
        }
    }

    fun saveChatDraft(chatId: String, draftText: String) {
        // Blank ids are ignored, so no draft is ever stored under a blank key.
        if (chatId.isBlank()) return
        ChatDraftsStore.saveDraft(appContext, chatId, draftText)
        _chatDrafts.value = ChatDraftsStore.getAllDrafts(appContext)
    }

    fun clearChatDraft(chatId: String) {
        if (chatId.isBlank()) return
        ChatDraftsStore.clearDraft(appContext, chatId)
        _chatDrafts.value = ChatDraftsStore.getAllDrafts(appContext)
    }

    /** Privacy: show or hide online status. */
    fun setOnlineStatusVisible(visible: Boolean) {
        viewModelScope.launch {
            repository.setPrivacyOnlineStatusVisible(visible)
            appPreferences.setOnlineStatusVisible(visible)
            // Stored inverted because this store tracks hiding: visible=true writes false.
            featureStore.setHideOnlineStatus(!visible)
            // Presence is pushed only after both preference stores are updated, since the steps
            // run in order inside one coroutine.
            repository.updatePresence(visible, true)
            _feedbackMessage.value = if (visible) "Online status visible" else "Online status hidden"
        }
    }

    /** Turns App Lock on or off, together with the biometric lock. */
    fun setAppLockEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setAppLockEnabled(enabled)
            featureStore.setBiometricLockEnabled(enabled)
            _feedbackMessage.value = if (enabled) "App Lock enabled" else "App Lock disabled"
        }
    }

    fun setAppLockPin(pinPlain: String?) {
        viewModelScope.launch {
            appPreferences.setAppLockPinHash(pinPlain)
            featureStore.setTwoStepPin(pinPlain)
            // Null and blank both count as clearing, so "" or "  " gives the cleared message.
            val cleared = pinPlain.isNullOrBlank()
            _feedbackMessage.value = if (cleared) "PIN lock cleared" else "Two-Step Verification PIN updated"
        }
    }

    /** Refresh on-device storage usage, overall and per chat. */
    fun refreshStorageBreakdown() {
        viewModelScope.launch(Dispatchers.IO) {
            // Totals are published before per-chat sizes, so observers may briefly see new totals
            // beside old per-chat values.
            _storageBreakdown.value = DeviceVaultManager.computeStorageBreakdown(appContext)
            val dao = MobiChatDatabase.getInstance(appContext).localChatDao()
            val perChat = DeviceVaultManager.computePerChatStorage(dao)
            _perChatStorage.value = perChat
            DeviceStorageMonitor.refresh(appContext, dao)
        }
    }

    /**
     * Auto-delete of videos older than 7 days on this device, keeping the text.
     */
    fun toggleAutoDeleteVideos30d(enabled: Boolean) {
        // The preference and the message are set on the caller's thread; only the cleanup is
        // deferred.
        featureStore.setAutoDeleteVideos30d(enabled)
        _feedbackMessage.value = if (enabled) {
            "Auto-delete videos older than 7 days enabled (text kept)"
        } else {
            "Auto-delete 7-day videos disabled"
        }
        if (enabled) {
            viewModelScope.launch(Dispatchers.IO) {
                val dao = MobiChatDatabase.getInstance(appContext).localChatDao()
                DeviceStorageMonitor.autoDeleteOldVideosKeepingText(appContext, dao, 7)
                // Runs after the cleanup so the figures reflect removed videos; it starts its own
                // IO coroutine rather than finishing inside this one.
                refreshStorageBreakdown()
            }
        }
    }

}
