/*
 * Keeps movies posted in the user's own chats by someone other than the current user.
 */
package com.example.ui

import com.example.data.ChatRoom
import com.example.data.CinemaMovie
import com.example.data.UiState

internal fun filterNotifiableCinemaMovies(
    movies: List<CinemaMovie>,
    cState: UiState<List<ChatRoom>>,
    model: MobiChatViewModel
): List<CinemaMovie> {
    // Any state other than Success gives no chats, so every movie is dropped.
    val chats = (cState as? UiState.Success)?.data.orEmpty()
    val myGroupIds = chats.map { it.id }.toHashSet()
    return movies.filter { movie ->
        movie.groupId in myGroupIds && movie.uploaderId != model.currentUserId
    }
}
