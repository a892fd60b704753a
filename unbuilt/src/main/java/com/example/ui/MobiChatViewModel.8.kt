/*
 * ViewModel that runs chat syncing, internet song search and saving status media, all on
 * viewModelScope so the work stops when the ViewModel is cleared. UI state lives in
 * MutableStateFlows that these coroutines write to. startChatQueueRelays starts long-lived
 * collectors and keeps its sync bookkeeping in maps local to each call, so every call starts a
 * separate set of relays. The save actions add a key to _busyOperations while they run and post
 * their outcome text to _feedbackMessage.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.InternetMusicRepository
import com.example.data.InternetSong
import com.example.data.MobiChatRepository
import com.example.data.StatusUpdate
import com.example.storage.SavedMediaManager
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest

class MobiChatViewModel(application: Application) : ViewModel() {
    val appContext: Context = application.applicationContext
    val repository = MobiChatRepository(application)

    val _activeChatId = MutableStateFlow<String?>(null)
    val _feedbackMessage = MutableStateFlow<String?>(null)
    /**
     * Keys of running save operations, such as "save_status_" plus the status id; being a set, the
     * same key is held only once.
     */
    val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    // Keeps the open chat's request stream collected, and relays chat list
    // changes whose version moved past the last one synced for that chat.
    @OptIn(ExperimentalCoroutinesApi::class)
    fun startChatQueueRelays() {
        viewModelScope.launch {
            _activeChatId
                .flatMapLatest { chatId -> if (chatId == null) emptyFlow() else repository.observeChatRequests(chatId) }
                .collect { }
        }
        // These maps are shared by the child coroutines launched below, which may run at the same
        // time, hence the concurrent types.
        val lastSyncedChatVersion = ConcurrentHashMap<String, Long>()
        val lastSyncedWallTime = ConcurrentHashMap<String, Long>()
        val inFlightChatIds = Collections.synchronizedSet(HashSet<String>())
        viewModelScope.launch {
            // Seed the synced versions from the locally cached chats.
            val localCachedVersions = repository.getLocalChatUpdatedMap()
            for ((key, version) in localCachedVersions) {
                // Versions of 0 or less are not stored, so those chats compare against the 0
                // default.
                if (version > 0L) {
                    lastSyncedChatVersion[key] = version
                }
            }
            chatsState.collect { chats ->
                for (chat in chats) {
                    val chatId = chat.id
                    val updatedAt = chat.updatedAt
                    // Example: if 100 was synced and the chat now shows 120, the chat is added to
                    // inFlightChatIds and drained; if a drain is already running, add returns
                    // false and the chat is skipped; 100 or less is skipped too.
                    if (updatedAt <= (lastSyncedChatVersion[chatId] ?: 0L) || !inFlightChatIds.add(chatId)) continue
                    // A child launch lets drains for different chats run at once without blocking
                    // the collector.
                    launch {
                        try {
                            repository.drainChatPriming(chatId)
                            // The version is recorded only after the drain returns normally, so a
                            // thrown drain leaves it unchanged and a later list emission tries
                            // again.
                            lastSyncedChatVersion[chatId] = updatedAt
                            lastSyncedWallTime[chatId] = System.currentTimeMillis()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The version stays unrecorded, so a later list emission tries again.
                        } finally {
                            // Removing the id in finally releases the chat after success, failure
                            // or cancellation alike.
                            inFlightChatIds.remove(chatId)
                        }
                    }
                }
            }
        }
    }

    val _songSearchQuery = MutableStateFlow("")
    val _songSearchResults = MutableStateFlow<List<InternetSong>>(emptyList())
    val _isSearchingSongs = MutableStateFlow(false)
    var songSearchJob: Job? = null

    fun searchInternetSongs(query: String) {
        _songSearchQuery.value = query
        // Cancels the previous search job before starting one for the new query.
        songSearchJob?.cancel()
        songSearchJob = viewModelScope.launch {
            _isSearchingSongs.value = true
            try {
                _songSearchResults.value = InternetMusicRepository.searchSongs(query)
            } finally {
                _isSearchingSongs.value = false
            }
        }
    }

    fun refreshSavedMedia() {
        // Runs the refresh on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) { SavedMediaManager.refresh(appContext) }
    }

    fun saveStatusMedia(status: StatusUpdate) {
        viewModelScope.launch {
            val op = "save_status_${status.id}"
            _busyOperations.value = _busyOperations.value + op
            try {
                SavedMediaManager.saveStatusToPhone(appContext, status)
                    .onSuccess { saved ->
                        _feedbackMessage.value =
                            if (saved.kind == "VIDEO") "Saved video to My Saved"
                            else "Saved photo to My Saved"
                    }
                    .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not save status") }
            } finally {
                // Removing the key in finally clears the busy mark after success, failure or
                // cancellation.
                _busyOperations.value = _busyOperations.value - op
            }
        }
    }

    fun saveStatusSongToMyMusic(status: StatusUpdate) {
        viewModelScope.launch {
            val op = "save_status_song_${status.id}"
            _busyOperations.value = _busyOperations.value + op
            try {
                SavedMediaManager.saveSongFromStatus(appContext, status)
                    .onSuccess { saved -> _feedbackMessage.value = "Saved \"${saved.title}\" to My Music!" }
                    .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not save song") }
            } finally {
                // Clears the song save key the same way, whatever the result.
                _busyOperations.value = _busyOperations.value - op
            }
        }
    }

}
