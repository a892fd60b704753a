/*
 * Ends calls into the call history and runs admin actions, sharing state with the caller through
 * the flows passed to the constructor. endActiveCall clears the active call, then writes a
 * CallRecord and, for missed calls, posts a notification. The admin actions run in viewModelScope.
 * They add an operation id to the busy set while they work and report their outcome in the
 * feedback text. The connection check and the count refresh set a loading state first and then
 * replace it with the repository's result.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ActiveCallSession
import com.example.data.CallDirection
import com.example.data.CallHistoryStore
import com.example.data.CallRecord
import com.example.data.CallType
import com.example.data.CountryCatalog
import com.example.data.FirestoreAdminCounts
import com.example.data.FirestoreConnectionState
import com.example.data.MobiChatRepository
import com.example.data.ServiceMaintenanceConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Every flow comes from the constructor, so the active call, busy set and feedback text are the
 * same objects other holders of those flows read and write.
 */
class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appContext: Context,
    private val _firestoreHealth: MutableStateFlow<FirestoreConnectionState>,
    private val _adminCounts: MutableStateFlow<FirestoreAdminCounts>,
    private val _feedbackMessage: MutableStateFlow<String?>,
    private val isBossAdmin: StateFlow<Boolean>,
    private val _busyOperations: MutableStateFlow<Set<String>>,
    private val _activeCall: MutableStateFlow<ActiveCallSession?>,
) : ViewModel() {

    fun endActiveCall(markMissed: Boolean = false) {
        // With no active call this returns before anything is recorded or notified.
        val session = _activeCall.value ?: return
        // Clearing the session first makes the call toggles no-ops from here on.
        _activeCall.value = null
        // A connected call is rounded down to whole seconds with a floor of 1, so 2,500 ms gives 2
        // and 300 ms gives 1. An unconnected call always gets 0, so every call that never
        // connected ends up marked missed.
        val durationSec = if (session.isConnected) {
            (((System.currentTimeMillis() - session.startedAtMs) / 1000L).toInt()).coerceAtLeast(1)
        } else 0
        // A call counts as missed when asked to, or when it never connected and lasted no time
        val wasMissed = markMissed || (!session.isConnected && durationSec == 0)
        // The timestamp is the end time, and the direction is only ever MISSED or OUTGOING.
        CallHistoryStore.recordCall(
            appContext,
            CallRecord(
                id = session.callId,
                peerUid = session.peerUid,
                peerName = session.peerName,
                peerAvatarData = session.peerAvatarData,
                peerVerified = session.peerVerified,
                callType = if (session.isVideo) CallType.VIDEO else CallType.VOICE,
                direction = if (wasMissed) CallDirection.MISSED else CallDirection.OUTGOING,
                durationSec = durationSec,
                timestampMs = System.currentTimeMillis(),
            )
        )
        // Only missed calls raise a notification, keyed by the call id.
        if (wasMissed) {
            com.example.notifications.MobiNotificationHelper.showMissedCallNotification(
                appContext,
                session.peerName,
                session.isVideo,
                session.callId,
            )
        }
    }

    fun markMissedCallsSeen() {
        CallHistoryStore.markMissedSeen(appContext)
    }

    fun clearCallHistory() {
        CallHistoryStore.clearAll(appContext)
        _feedbackMessage.value = "Call history cleared"
    }

    fun grantLocalTemporaryExtension() {
        // The 30 passed here and the 30 in the message below are separate literals, so both must
        // change together.
        com.example.data.OzaraAdminControlStore.grantLocalTemporaryExtension(appContext, 30)
        _feedbackMessage.value = "Extended access granted for 30 minutes"
    }

    fun adminToggleMaintenance(offline: Boolean, message: String, durationMinutes: Int, allowExtend: Boolean) {
        viewModelScope.launch {
            _busyOperations.value = _busyOperations.value + "admin_maintenance"
            try {
                val now = System.currentTimeMillis()
                // Whitespace-only or empty text is replaced by the default notice.
                val finalMsg = message.trim().ifBlank { "System Update - Service Unavailable - Please try later" }
                // Only an offline request with a positive duration gets an end time. For example,
                // 15 minutes gives now + 900,000 ms. Every other case stores 0. The 60_000L
                // literal makes the multiplication Long.
                val endAt = if (offline && durationMinutes > 0) now + durationMinutes * 60_000L else 0L
                val config = ServiceMaintenanceConfig(
                    isOffline = offline,
                    message = finalMsg,
                    offlineUntilMs = endAt,
                    allowExtend = allowExtend,
                    updatedAtMs = now
                )
                // The repository returns a Result, and a failure is worded as a pending local
                // save.
                repository.adminSetMaintenanceConfig(config)
                    .onSuccess { _feedbackMessage.value = if (offline) "Service taken offline for maintenance" else "Service is back ONLINE" }
                    .onFailure { _feedbackMessage.value = "Saved locally; sync pending" }
            } finally {
                _busyOperations.value = _busyOperations.value - "admin_maintenance"
            }
        }
    }

    fun adminToggleCountry(countryCode: String, enableCountry: Boolean) {
        viewModelScope.launch {
            // Each country code gets its own busy id, so toggles for different countries are
            // tracked separately.
            _busyOperations.value = _busyOperations.value + "admin_country_${countryCode}"
            // Adds or removes the code in the disabled-country set (AdminToggleCountryAction).
            toggleCountry(countryCode, enableCountry)
            _busyOperations.value = _busyOperations.value - "admin_country_${countryCode}"
        }
    }

    fun adminExtendUser(targetUid: String, extraDays: Int) {
        viewModelScope.launch {
            _busyOperations.value = _busyOperations.value + "admin_extend_$targetUid"
            try {
                val currentExpiry = userExpiryMap.value[targetUid] ?: System.currentTimeMillis()
                // Extension starts from the later of the stored expiry and now. A user who expired
                // two days ago and gets 3 days ends at now + 3 days.
                val baseTime = maxOf(currentExpiry, System.currentTimeMillis())
                // A day is 86,400,000 ms, and 0 or negative days count as one day.
                val newExpiry = baseTime + extraDays.coerceAtLeast(1) * 86_400_000L
                val updated = userExpiryMap.value.toMutableMap()
                updated[targetUid] = newExpiry
                // The country map is passed unchanged, so only the expiry entry changes.
                repository.adminSaveDirectoryMeta(updated, userCountryMap.value)
                _feedbackMessage.value = "Extended user by $extraDays days"
            } finally {
                _busyOperations.value = _busyOperations.value - "admin_extend_$targetUid"
            }
        }
    }

    fun adminSetUserCountry(targetUid: String, countryCode: String) {
        viewModelScope.launch {
            val updated = userCountryMap.value.toMutableMap()
            // The stored code is uppercased, while the feedback looks up the name from the code as
            // given.
            updated[targetUid] = countryCode.uppercase()
            val result = repository.adminSaveDirectoryMeta(userExpiryMap.value, updated)
            _feedbackMessage.value = if (result.isSuccess) "Updated user country to ${CountryCatalog.countryNameForCode(countryCode)}" else "Could not update user country"
        }
    }

    fun checkFirestoreConnection() {
        viewModelScope.launch {
            // Marks the check as running and clears the old error, then the returned state
            // replaces the whole value.
            _firestoreHealth.value = _firestoreHealth.value.copy(isChecking = true, errorMessage = null)
            val state = repository.checkFirestoreConnection()
            _firestoreHealth.value = state
        }
    }

    fun refreshRealAdminCounts() {
        // Returns before launching unless one of the two admin checks passes.
        if (!isBootstrappedAdmin() && !isBossAdmin.value) return
        viewModelScope.launch {
            _adminCounts.value = _adminCounts.value.copy(isLoading = true, errorMessage = null)
            val result = repository.fetchRealAdminCounts()
            _adminCounts.value = result
        }
    }
}
