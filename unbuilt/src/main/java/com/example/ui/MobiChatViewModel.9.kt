/*
 * Holds the chat screen's UI state in private state flows and turns user actions into coroutines
 * in viewModelScope. Save actions add an operation id to the busy set, call SavedMediaManager, and
 * post a feedback message from the returned Result. They always remove the id in finally. Vault
 * actions run on Dispatchers.IO and write the file list straight into its flow. Selecting a chat
 * updates the active id, the keep-alive service, the unread flag and the stored last chat, in that
 * order.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppPreferences
import com.example.data.FeaturePreferencesStore
import com.example.data.InternetSong
import com.example.service.MobiKeepAliveService
import com.example.storage.DeviceVaultManager
import com.example.storage.SavedMediaManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MobiChatViewModel(application: Application) : ViewModel() {
    /**
     * The application context outlives any screen, so the preference stores and managers built
     * from it never hold an Activity.
     */
    private val appContext = application.applicationContext
    private val appPreferences = AppPreferences(appContext)

    // Per-chat feature flags (mark-unread and similar)
    private val featureStore = FeaturePreferencesStore(appContext)

    // UI State Streams
    private val _activeChatId = MutableStateFlow<String?>(null)
    /**
     * Starts empty, so no text filter applies until setSearchQuery is called.
     */
    private val _searchQuery = MutableStateFlow("")
    private val _vaultFiles = MutableStateFlow<List<File>>(emptyList())
    // Transient snackbar messages (save confirmations, deletions).
    private val _feedbackMessage = MutableStateFlow<String?>(null)

    // In-flight long-running operations keyed by an operation id. Backs
    // per-button loading/"Saving" states.
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Save an internet song into My Music.
     */
    fun saveInternetSongToMyMusic(song: InternetSong) {
        viewModelScope.launch {
            // A blank trackId falls back to the title, so trackId "" with title "Hello" gives
            // "save_song_Hello". Two saves that build the same id share one entry in the set.
            val id = "save_song_${song.trackId.ifBlank { song.title }}"
            // The plus operator builds a new set, so the StateFlow sees a new value and emits it
            // to collectors.
            _busyOperations.value = _busyOperations.value + id
            try {
                val result = SavedMediaManager.saveInternetSongToMyMusic(appContext, song)
                result.onSuccess { saved ->
                    _feedbackMessage.value = "Saved \"${saved.title}\" to My Music!"
                }
                result.onFailure { err ->
                    _feedbackMessage.value = sanitizeError(err, "Could not save song")
                }
            } finally {
                // Runs even if the save throws or the coroutine is cancelled, so the button's
                // loading state is always cleared.
                _busyOperations.value = _busyOperations.value - id
            }
        }
    }

    /**
     * Save chat media bytes into My Saved; the feedback message depends on
     * the kind of the saved entry.
     */
    fun saveChatMediaToPhone(messageId: String, messageType: String, fileName: String?, mimeType: String?, bytes: ByteArray, subtitle: String = "Saved from Chat") {
        viewModelScope.launch {
            val id = "save_chat_$messageId"
            _busyOperations.value = _busyOperations.value + id
            try {
                // The saved kind picks the message: AUDIO, IMAGE and VIDEO each have their own
                // text, and every other kind falls to the else text.
                SavedMediaManager.saveChatMediaToPhone(appContext, messageId, messageType, fileName, mimeType, bytes, subtitle)
                    .onSuccess { saved ->
                        _feedbackMessage.value = when (saved.kind) {
                            "AUDIO" -> "Voice note saved to My Saved"
                            "IMAGE" -> "Photo saved to My Saved"
                            "VIDEO" -> "Video saved to My Saved"
                            else -> "Document saved inside OLI OTYA"
                        }
                    }
                    .onFailure { err ->
                        _feedbackMessage.value = sanitizeError(err, "Could not save media")
                    }
            } finally {
                _busyOperations.value = _busyOperations.value - id
            }
        }
    }

    fun deleteSavedMedia(entryId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            SavedMediaManager.deleteSavedMedia(appContext, entryId)
            // Posted once the delete call returns.
            _feedbackMessage.value = "Removed from My Saved"
        }
    }

    fun refreshVaultFiles() {
        viewModelScope.launch(Dispatchers.IO) {
            _vaultFiles.value = DeviceVaultManager.listVaultFiles(appContext)
        }
    }

    fun deleteVaultFile(fileName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            DeviceVaultManager.deleteVaultFile(appContext, fileName)
            // Re-lists the folder after the delete instead of removing the name from the old list,
            // so the flow matches what is on disk.
            _vaultFiles.value = DeviceVaultManager.listVaultFiles(appContext)
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun selectChat(chatId: String?) {
        _activeChatId.value = chatId
        // Mirror the open chat to the keep-alive service.
        MobiKeepAliveService.setActiveForegroundChatId(chatId)

        // Opening a chat clears its mark-unread flag.
        if (!chatId.isNullOrBlank()) {
            // A null or blank id means no chat is open, so that case skips this step.
            featureStore.clearMarkUnread(chatId)
        }

        // Save active chat context to preference
        viewModelScope.launch {
            // A null id is stored too, which records that no chat is open.
            appPreferences.setLastActiveChatId(chatId)
        }
    }

    fun setLastSelectedTab(tabIndex: Int) {
        viewModelScope.launch {
            // The index is passed to AppPreferences unchanged.
            appPreferences.setLastSelectedTab(tabIndex)
        }
    }

    companion object
}
