/*
 * Backs admin and developer screens: each action calls the repository, the link or admin stores,
 * or the FCM manager, then reports its outcome by writing a short text into a feedback state flow.
 * Longer actions run in viewModelScope. Some of them also add a string id to a shared busy set on
 * entry and remove it in a finally block, so the id clears even when the call throws. Browser
 * draft URLs are held in their own state flows, with blank input stored as null.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.LocalLinkBrowserStore
import com.example.data.LocalLinkCategory
import com.example.data.MobiChatRepository
import com.example.data.OzaraAdminControlStore
import com.example.data.TargetedNotificationPayload
import com.example.data.TvCategory
import com.example.notifications.MobiNotificationHelper
import com.example.notifications.OzaraFcmManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MobiChatViewModel(private val repository: MobiChatRepository, private val appContext: Context) : ViewModel() {

    /**
     * Latest outcome text for the UI, null until the first action reports. Each result overwrites
     * the previous one, so only the newest message survives.
     */
    private val _feedbackMessage = MutableStateFlow<String?>(null)
    /**
     * Ids of tracked operations in flight, where a non-empty set means at least one is running.
     * Each change assigns a new set instead of mutating the old one, so collectors see every
     * update.
     */
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    private val _browserDraftDriveUrl = MutableStateFlow<String?>(null)
    private val _browserDraftBannerUrl = MutableStateFlow<String?>(null)

    fun adminSendTargetedNotification(scope: String, targetCountryCode: String, targetUid: String, title: String, body: String) {
        viewModelScope.launch {
            val opId = "admin_targeted_notif"
            _busyOperations.value = _busyOperations.value + opId
            try {
                // The id and timestamp read the clock separately, so they can differ slightly. A
                // blank title falls back to the default text, while the trimmed body is kept even
                // when empty.
                val payload = TargetedNotificationPayload(
                    id = "alert_${System.currentTimeMillis()}",
                    scope = scope,
                    targetCountryCode = targetCountryCode,
                    targetUid = targetUid,
                    title = title.trim().ifBlank { "OZARA+ Notice" },
                    body = body.trim(),
                    createdAtMs = System.currentTimeMillis()
                )
                repository.adminSendTargetedNotification(payload)

                // Only the exact, case-sensitive scope "ALL" also posts an announcement, reusing
                // the already cleaned title and body.
                if (scope == "ALL") {
                    repository.adminPushAnnouncement(title = payload.title, content = payload.body, iconType = "ALERT")
                }

                // Also shows the alert on this device, with a notification id taken from the hash
                // of the payload id.
                MobiNotificationHelper.showBroadcastNotification(
                    appContext,
                    payload.id.hashCode(),
                    payload.title,
                    payload.body
                )
                // Reached only if both repository calls return normally. On a throw, the finally
                // block still clears the busy id but no message is set.
                _feedbackMessage.value = "Notification sent ($scope)"
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun adminAddTvChannel(name: String, streamUrl: String, country: String, category: TvCategory) {
        // Checked before launching: a blank name, or a URL that normalises to blank, returns
        // silently with no feedback and no coroutine.
        val cleanName = name.trim()
        val cleanUrl = LocalLinkBrowserStore.normalizeUrl(streamUrl)
        if (cleanName.isBlank() || cleanUrl.isBlank()) return
        viewModelScope.launch {
            adminAddTvChannelInternal(cleanUrl, cleanName, category, country)
        }
    }

    fun adminRemoveTvChannel(channelId: String, channelName: String) {
        viewModelScope.launch {
            adminRemoveTvChannelInternal(channelId, channelName)
        }
    }

    fun saveBrowserLink(url: String, title: String, category: LocalLinkCategory) {
        LocalLinkBrowserStore.saveLink(appContext, url, title, category)
    }

    fun removeBrowserLink(linkId: String) {
        LocalLinkBrowserStore.removeLink(appContext, linkId)
    }

    fun applyBrowserLinkAsWallpaper(rawUrl: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            applyBrowserLinkAsWallpaperInternal(rawUrl, onDone)
        }
    }

    fun setBrowserDraftDriveUrl(url: String?) {
        // Blank input is stored as null, so "" and "  " both clear the draft.
        _browserDraftDriveUrl.value = url?.takeIf { it.isNotBlank() }
    }

    fun setBrowserDraftBannerUrl(url: String?) {
        _browserDraftBannerUrl.value = url?.takeIf { it.isNotBlank() }
    }

    fun adminDeleteMessageForAll(chatId: String, messageId: String, reportId: String? = null) {
        deleteMessage(chatId, messageId)
        // The report is removed only for a non-blank id. The feedback message is set
        // unconditionally once deleteMessage returns.
        if (reportId != null && reportId.isNotBlank()) {
            OzaraAdminControlStore.removeReport(appContext, reportId)
        }
        _feedbackMessage.value = "Message deleted for all users"
    }

    fun observeAdminChatMessages(chatId: String) = repository.observeChatMessagesForAdmin(chatId)

    // ── FCM Developer Actions ──────────────────────────────────────────────────

    fun refreshFcmInfo(forceRegenerate: Boolean = false) {
        viewModelScope.launch {
            val opId = "fcm_refresh"
            _busyOperations.value = _busyOperations.value + opId
            try {
                // The manager returns a Result. A failure shows as text, with a fallback when the
                // exception has no localized message.
                OzaraFcmManager.refreshTokenAndSync(appContext, repository, forceRegenerate).onSuccess {
                    _feedbackMessage.value = if (forceRegenerate) "FCM token regenerated & synced" else "FCM token synced"
                }.onFailure { e ->
                    _feedbackMessage.value = "FCM Error: ${e.localizedMessage ?: "Check Play Services"}"
                }
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun subscribeFcmTopic(topic: String) {
        viewModelScope.launch {
            OzaraFcmManager.subscribeTopic(appContext, topic, repository).onSuccess {
                // The message shows the topic trimmed, so " news " reads as "/topics/news".
                _feedbackMessage.value = "Subscribed to /topics/${topic.trim()}"
            }.onFailure { e ->
                _feedbackMessage.value = e.localizedMessage ?: "Subscribe failed"
            }
        }
    }

    fun unsubscribeFcmTopic(topic: String) {
        viewModelScope.launch {
            OzaraFcmManager.unsubscribeTopic(appContext, topic, repository).onSuccess {
                _feedbackMessage.value = "Unsubscribed from /topics/${topic.trim()}"
            }.onFailure { e ->
                _feedbackMessage.value = e.localizedMessage ?: "Unsubscribe failed"
            }
        }
    }

    fun toggleFcmAutoInit(enabled: Boolean) {
        // Runs synchronously on the caller's thread and is never added to the busy set.
        OzaraFcmManager.setAutoInitEnabled(appContext, enabled)
        _feedbackMessage.value = if (enabled) "FCM auto-init enabled" else "FCM auto-init disabled"
    }

    fun triggerFcmDiagnosticTest(title: String, body: String) {
        OzaraFcmManager.triggerLocalFcmPreviewNotification(appContext, title, body)
        _feedbackMessage.value = "Sent local FCM notification test"
    }
}
