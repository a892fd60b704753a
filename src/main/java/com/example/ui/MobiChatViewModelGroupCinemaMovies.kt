/*
 * Chooses the cinema-movie stream for a group id and relays its values downstream.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun MobiChatViewModel.emitGroupCinemaMovies(
    collector: FlowCollector<List<com.example.data.CinemaMovie>>,
    groupId: String?
) {
    val flow: Flow<List<com.example.data.CinemaMovie>> = if (groupId.isNullOrBlank()) {
        // Null or whitespace-only ids yield one empty list instead of a repository query.
        flowOf(emptyList<com.example.data.CinemaMovie>())
    } else {
        cinemaRepository.observeCinemaMoviesForGroup(groupId)
    }
    collector.emitAll(flow)
}
