/*
 * Chooses the cinema-movie stream for a group id and relays its values downstream.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun MobiChatViewModel.cinemaMoviesFlatMapLatest9(
    collector: FlowCollector<Any?>,
    groupId: String?
) {
    val flow: Flow<Any?> = if (groupId.isNullOrBlank()) {
        // Null or whitespace-only ids yield one empty list instead of a repository query.
        flowOf(emptyList<CinemaMovieEntity>())
    } else {
        cinemaRepository.observeCinemaMoviesForGroup(groupId)
    }
    collector.emitAll(flow)
}
