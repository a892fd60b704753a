/*
 * Holds the chat screen's state in StateFlows and starts repository-backed work in viewModelScope.
 * startOzaraControlObservers copies several repository streams into MutableStateFlows.
 * triggerFullRefresh runs a fixed sequence of repository and local refresh steps behind a re-entry
 * flag. The call methods keep one ActiveCallSession in _activeCall, replacing it with copies so
 * collectors see each change. resolveMyCountryCode prefers the stored country map and otherwise
 * falls back to the private profile's phone number.
 */
package com.example.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ActiveCallSession
import com.example.data.DarkModePreference
import com.example.data.LocalThemeConfig
import com.example.data.MobiChatRepository
import com.example.data.UserPrivate
import com.example.data.UserPublic
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class MobiChatViewModel : ViewModel() {
    val repository: MobiChatRepository
    val currentUserId: String

    /**
     * Gates the admin-only steps at the end of triggerFullRefresh, together with the admin checks.
     */
    val _isAdminConsoleActive = MutableStateFlow(false)
    /**
     * Null whenever no call is active; every toggle method does nothing while it is null.
     */
    val _activeCall = MutableStateFlow<com.example.data.ActiveCallSession?>(null)

    /**
     * Re-entry guard for triggerFullRefresh, so overlapping refresh requests run only once.
     */
    val _isRefreshing = MutableStateFlow(false)

    val myPrivateProfile: StateFlow<UserPrivate?>

    val localThemeConfig: StateFlow<LocalThemeConfig>

    val userCountryMap: StateFlow<Map<String, String>>

    val isBossAdmin: StateFlow<Boolean>

    /**
     * Starts five independent collectors. A failing stream is logged by its own catch and stops,
     * and the other streams keep running. Each call to this method launches another set of
     * collectors alongside any earlier ones.
     */
    fun startOzaraControlObservers() {
        viewModelScope.launch {
            repository.observeMaintenanceConfig()
                .catch { Log.w("MobiChatVM", "maintenance config stream paused: ${it.message}") }
                .collect { config ->
                    _maintenanceConfig.value = config
                }
        }
        viewModelScope.launch {
            repository.observeCountryControl()
                .catch { Log.w("MobiChatVM", "country control stream paused: ${it.message}") }
                .collect { control ->
                    _countryControl.value = control
                }
        }
        viewModelScope.launch {
            repository.observeAdminDirectoryMeta()
                .catch { Log.w("MobiChatVM", "admin directory meta stream paused: ${it.message}") }
                .collect { meta ->
                    _adminsDirectoryMeta.value = meta
                }
        }
        viewModelScope.launch {
            repository.observeTvChannelOverrides()
                .catch { Log.w("MobiChatVM", "tv override stream paused: ${it.message}") }
                .collect { overrides ->
                    _tvChannelOverrides.value = overrides
                }
        }
        viewModelScope.launch {
            repository.observeTargetedNotification()
                .catch { Log.w("MobiChatVM", "targeted notification stream paused: ${it.message}") }
                .collect { notificationConfig ->
                    _targetedNotificationConfig.value = notificationConfig
                    // The handler receives the same value that was just stored, so it sees the
                    // state collectors already observe.
                    handleTargetedNotificationSignal(notificationConfig)
                }
        }

    }

    /** Country from the user country map if set, else detected from the phone number / device. */
    fun resolveMyCountryCode(): String {
        // A blank map entry counts as unset and falls through to device detection.
        userCountryMap.value[currentUserId]?.takeIf { it.isNotBlank() }?.let { return it }
        return com.example.data.CountryCatalog.detectDeviceCountryCode(
            myPrivateProfile.value?.phoneNumber
        )
    }

    fun triggerFullRefresh() {
        viewModelScope.launch {
            // viewModelScope dispatches on the main thread, so this check and the set below cannot
            // interleave with another refresh.
            if (_isRefreshing.value) return@launch
            _isRefreshing.value = true
            try {
                // Both refreshes pass force = true, which asks the repository to refresh even when
                // its data is not yet stale.
                repository.refreshDirectoryIfStale(force = true)
                repository.refreshStatusesIfStale(currentUserId, force = true)
                repository.flushPendingOutboxMessages()
                scanContacts()
                refreshStorageBreakdown()
                refreshSavedMedia()
                // The connection check and admin counts run only while the admin console is open
                // and the user passes one of the two admin checks.
                if (_isAdminConsoleActive.value && (isBootstrappedAdmin() || isBossAdmin.value)) {
                    checkFirestoreConnection()
                    refreshRealAdminCounts()
                }
            } finally {
                // Runs even when a step throws. It keeps the refreshing indicator up for at least
                // 450 ms before clearing the flag.
                delay(450)
                _isRefreshing.value = false
            }
        }
    }

    fun setThemeMode(mode: DarkModePreference) {
        // Passes the current values of every other setting through unchanged, so only the dark
        // mode changes.
        val current = localThemeConfig.value
        updateThemeAndIcon(
            mode,
            current.accentColor,
            current.iconStyle,
            current.language,
            current.chatWallpaper,
            current.soundEnabled,
            current.autoUpdateEnabled
        )
    }

    fun startCall(peer: UserPublic?, fallbackName: String, isVideo: Boolean) {
        // A missing or blank userId becomes "peer_" followed by the current epoch milliseconds.
        val peerUid = peer?.userId?.ifBlank { "peer_${System.currentTimeMillis()}" } ?: "peer_${System.currentTimeMillis()}"
        val displayName = peer?.displayName?.takeIf { it.isNotBlank() } ?: fallbackName
        // Ids look like "call_<millis>_<n>", with n between 100 and 999 to separate calls started
        // in the same millisecond.
        val callId = "call_${System.currentTimeMillis()}_${(100..999).random()}"

        val session = ActiveCallSession(
            callId = callId,
            peerUid = peerUid,
            peerName = displayName,
            peerAvatarData = peer?.avatarData,
            peerVerified = peer?.verifiedBlackStar ?: false,
            isVideo = isVideo,
            startedAtMs = System.currentTimeMillis(),
            statusLabel = "Ringing...",
            isConnected = false,
            isMuted = false,
            isSpeakerOn = isVideo,
            isCameraEnabled = isVideo,
            isFrontCamera = true
        )
        _activeCall.value = session

        viewModelScope.launch {
            delay(1400)
            // Matching on callId stops this delayed update from touching a call that was ended or
            // replaced within the 1400 ms.
            if (_activeCall.value?.callId == callId) {
                // startedAtMs is reset here, so call duration counts from connection rather than
                // from ringing.
                _activeCall.value = _activeCall.value?.copy(
                    startedAtMs = System.currentTimeMillis(),
                    statusLabel = if (isVideo) "HD Video Connected" else "Voice Connected",
                    isConnected = true
                )
            }
        }
    }

    fun toggleCallMute() {
        _activeCall.value?.let { call ->
            _activeCall.value = call.copy(isMuted = !call.isMuted)
        }
    }

    fun toggleCallSpeaker() {
        _activeCall.value?.let { call ->
            _activeCall.value = call.copy(isSpeakerOn = !call.isSpeakerOn)
        }
    }

    fun toggleCallVideo() {
        _activeCall.value?.let { call ->
            _activeCall.value = call.copy(isCameraEnabled = !call.isCameraEnabled)
        }
    }

    fun switchCallCamera() {
        _activeCall.value?.let { call ->
            _activeCall.value = call.copy(isFrontCamera = !call.isFrontCamera)
        }
    }

}
