/*
 * Chooses between the admin FCM device stream and a one-shot empty list by the enabled flag, then
 * relays all values.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Any?>.adminFcmDevicesForEnabled(
    viewModel: MobiChatViewModel,
    enabled: Boolean,
) {
    val flow: Flow<Any?> = if (enabled) {
        viewModel.repository.observeFcmDevicesForAdmin()
    } else {
        flowOf(emptyList<Any?>())
    }
    // Suspends here until the chosen flow completes.
    emitAll(flow)
}
