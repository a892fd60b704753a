/*
 * Chooses the cinema-report stream for an admin flag and relays its values downstream.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun MobiChatViewModel.emitAdminCinemaReports(
    collector: FlowCollector<List<com.example.data.CinemaReport>>,
    enabled: Boolean
) {
    val flow: Flow<List<com.example.data.CinemaReport>> = if (enabled) {
        cinemaRepository.observeCinemaReportsForAdmin()
    } else {
        // When disabled, emits one empty list without querying the repository.
        flowOf(emptyList<com.example.data.CinemaReport>())
    }
    collector.emitAll(flow)
}
