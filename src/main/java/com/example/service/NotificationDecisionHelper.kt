/*
 * Applies ordered checks: no sender, a blank sender or the user's own message rejects. A missing
 * or stale timestamp also rejects, and so does a pure typing-presence change.
 */
package com.example.service

/**
 * Pure helper that decides whether a remote chat update is an incoming change
 * that should trigger a system notification.
 */
object NotificationDecisionHelper {
    fun shouldNotifyChatUpdate(
        currentUid: String,
        lastSenderId: String?,
        newUpdatedAtMs: Long,
        lastNotifiedAtMs: Long,
        newPreview: String,
        prevPreview: String?,
        prevSenderId: String?,
        newTypingUids: Map<String, Long>,
        prevTypingUids: Map<String, Long>? = null
    ): Boolean {
        val senderId = lastSenderId ?: return false
        if (senderId.isBlank() || senderId == currentUid) return false
        // Example: with newUpdatedAtMs 1000 and lastNotifiedAtMs 1000 the result is false, so an
        // equal timestamp never notifies twice.
        if (newUpdatedAtMs <= 0L || newUpdatedAtMs <= lastNotifiedAtMs) return false
        // A change in typing presence alone, with unchanged last-message data, does not notify.
        val typingChangedOnly = prevTypingUids != null &&
            newTypingUids != prevTypingUids &&
            newPreview == prevPreview &&
            senderId == prevSenderId
        // With a null prevTypingUids, any update that passes the earlier checks notifies.
        return !typingChangedOnly
    }
}
