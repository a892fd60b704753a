/*
 * Routes UI actions either to the app-update manager (start, pause, cancel, snooze, manual check)
 * or to the repository for group edits. Each group edit runs in a viewModelScope coroutine and
 * turns the returned Result into a user-facing message in the feedback flow. The update config is
 * a shared StateFlow that the manual check reads synchronously. Only the group-info edit also
 * marks itself busy for as long as it runs.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppPreferences
import com.example.data.MobiChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MobiChatViewModel(
    val repository: MobiChatRepository,
    val appPreferences: AppPreferences,
    val appContext: Context
) : ViewModel() {

    /**
     * Latest message for the UI, or null for none; each outcome overwrites the previous one, so
     * only the most recent is kept.
     */
    val _feedbackMessage = MutableStateFlow<String?>(null)
    /**
     * Keys of operations still in progress, e.g. editing chat "42" holds "group_info_42" until the
     * call ends.
     */
    val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Collects upstream only while observed, for 5000 ms after the last observer leaves, and reads
     * null until the first config arrives.
     */
    val appUpdateConfig: StateFlow<com.example.data.AppUpdateConfig?> = repository.getAppUpdateConfig()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * A counter rather than a boolean, because StateFlow drops values equal to the current one, so
     * each request must produce a new number for the popup to show again.
     */
    val _manualUpdatePopupTrigger = MutableStateFlow(0)

    
    fun startOrResumeAppUpdate(url: String) {
        com.example.storage.AppUpdateManager.startOrResumeDownload(appContext, url, viewModelScope)
    }

    fun pauseAppUpdate() {
        com.example.storage.AppUpdateManager.pauseDownload()
    }

    fun cancelAppUpdate() {
        com.example.storage.AppUpdateManager.cancelDownload(appContext)
    }

    fun snoozeUpdateFor24Hours() {
        viewModelScope.launch {
            appPreferences.snoozeUpdateFor24Hours()
        }
    }

    fun triggerManualUpdateCheck() {
        // When triggered manually, issue a toast via feedback if they are already up-to-date,
        // or trigger the visual prompt check if an update is available.
        val config = appUpdateConfig.value
        // A null config, when none has arrived yet or nothing is collecting, takes the else branch
        // and reports the app as up to date.
        if (config != null && com.example.storage.AppUpdateManager.isUpdateAvailable(config)) {
            _manualUpdatePopupTrigger.value += 1
        } else {
            _feedbackMessage.value = "You are on the latest version (v12.0)"
        }
    }

    fun updateGroupInfo(chatId: String, title: String, description: String, onDone: () -> Unit) {
        viewModelScope.launch {
            val key = "group_info_$chatId"
            // Assigns a new set instead of mutating it, so the StateFlow sees a changed value and
            // emits it.
            _busyOperations.value = _busyOperations.value + key
            try {
                repository.updateGroupInfo(chatId, title, description)
                    .onSuccess {
                        _feedbackMessage.value = "Group info updated"
                        // onDone runs only on success, after the message is set.
                        onDone()
                    }
                    .onFailure {
                        _feedbackMessage.value = sanitizeError(it, "Failed to update group info")
                    }
            } finally {
                // Runs in finally so the key is cleared on failure, exception or cancellation
                // alike.
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }

    fun updateGroupAvatar(chatId: String, avatarB64: String) {
        viewModelScope.launch {
            // Unlike updateGroupInfo, this adds no busy key, so the UI gets only the final
            // message.
            repository.updateGroupAvatar(chatId, avatarB64)
                .onSuccess {
                    _feedbackMessage.value = "Group icon updated"
                }
                .onFailure {
                    _feedbackMessage.value = sanitizeError(it, "Failed to update group icon")
                }
        }
    }

    fun updateGroupBanner(chatId: String, bannerB64: String) {
        viewModelScope.launch {
            repository.updateGroupBanner(chatId, bannerB64)
                .onSuccess {
                    _feedbackMessage.value = "Group banner updated"
                }
                .onFailure {
                    _feedbackMessage.value = sanitizeError(it, "Failed to update group banner")
                }
        }
    }

    fun setMemberAdminRole(chat: com.example.data.ChatRoom, targetUid: String, makeAdmin: Boolean, actor: com.example.data.UserPublic, targetName: String) {
        viewModelScope.launch {
            repository.setMemberAdminRole(chat, targetUid, makeAdmin, actor, targetName)
                .onSuccess {
                    // The wording follows makeAdmin, so one call handles both promotion and
                    // dismissal.
                    _feedbackMessage.value = if (makeAdmin) "$targetName is now Admin" else "$targetName dismissed as Admin"
                }
                .onFailure {
                    _feedbackMessage.value = sanitizeError(it, "Failed to change role")
                }
        }
    }

    fun removeGroupMember(chat: com.example.data.ChatRoom, targetUid: String, actor: com.example.data.UserPublic, targetName: String) {
        viewModelScope.launch {
            repository.removeGroupMember(chat, targetUid, actor, targetName)
                .onSuccess {
                    _feedbackMessage.value = "Removed $targetName"
                }
                .onFailure {
                    _feedbackMessage.value = sanitizeError(it, "Failed to remove member")
                }
        }
    }

}
