/*
 * Picks an FCM-device stream from the enabled flag and relays all its values downstream.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

private suspend fun MobiChatViewModel.adminFcmDevicesFlatMapLatest5(
    collector: FlowCollector<Any?>,
    enabled: Boolean
) {
    val flow: Flow<Any?> = if (!enabled) flowOf(emptyList<com.example.data.OzaraFcmDeviceRecord>()) else {
        if (isBootstrappedAdmin()) {
            repository.observeFcmDevicesForAdmin()
        } else {
            // Non-bootstrapped users derive it from isBossAdmin, with transformLatest restarting
            // the lambda on every new emission.
            isBossAdmin().transformLatest(adminFcmDevicesLambda0FlatMapLatest1(this))
        }
    }
    collector.emitAll(flow)
}
