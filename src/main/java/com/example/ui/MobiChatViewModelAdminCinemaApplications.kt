/*
 * Chooses the cinema-application stream for an admin flag and relays its values downstream.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun MobiChatViewModel.emitAdminCinemaApplications(
    collector: FlowCollector<List<com.example.data.CinemaApplication>>,
    enabled: Boolean
) {
    val flow: Flow<List<com.example.data.CinemaApplication>> = if (enabled) {
        cinemaRepository.observeAllCinemaApplicationsForAdmin()
    } else {
        // Disabled callers get one empty list and the repository is never queried.
        flowOf(emptyList<com.example.data.CinemaApplication>())
    }
    collector.emitAll(flow)
}
