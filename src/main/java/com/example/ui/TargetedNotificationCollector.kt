/*
 * Decides whether an admin broadcast targets this user and shows it once, using
 * OzaraAdminControlStore to tell whether the payload id is new.
 */
package com.example.ui

import com.example.data.OzaraAdminControlStore
import com.example.data.TargetedNotificationPayload
import com.example.notifications.MobiNotificationHelper
import kotlinx.coroutines.flow.FlowCollector

/**
 * Admin broadcasts ALL / USER / COUNTRY — shown once when the payload targets the current user.
 */
internal class TargetedNotificationCollector(
    private val viewModel: MobiChatViewModel
) : FlowCollector<TargetedNotificationPayload?> {
    override suspend fun emit(payload: TargetedNotificationPayload?) {
        // Null payloads, and payloads with a blank id or title, are dropped before any lookup.
        if (payload == null || payload.id.isBlank() || payload.title.isBlank()) return
        val myCountry = viewModel.resolveMyCountryCode()
        // The scope is matched without regard to case, and unknown scopes are dropped. A COUNTRY
        // payload with "de" matches a resolved "DE".
        val shouldReceive = when (payload.scope.uppercase()) {
            "ALL" -> true
            "USER" -> payload.targetUid == viewModel.currentUserId
            "COUNTRY" -> payload.targetCountryCode.equals(myCountry, ignoreCase = true)
            else -> false
        }
        if (!shouldReceive) return
        // Marking happens only after targeting, so a payload skipped here is not marked as seen.
        val isNew = OzaraAdminControlStore.markAlertSeenIfNew(viewModel.appContext, payload.id)
        if (isNew) {
            MobiNotificationHelper.showBroadcastNotification(
                viewModel.appContext,
                payload.id.hashCode(),
                payload.title,
                payload.body
            )
        }
    }
}
