/*
 * Forwards every update of the current user's public profile from the repository into the given
 * collector.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// The trigger value only forces a re-subscription; it is not used otherwise.
suspend fun MobiChatViewModel.emitMyPublicProfile(it: Int, collector: FlowCollector<com.example.data.UserPublic?>) {
    collector.emitAll(repository.observeMyPublicProfile(getCurrentUserId()))
}
