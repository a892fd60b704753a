/*
 * Hands each non-empty list of candidate uids to the repository's directory lookup and does not
 * use its result here.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

/** Fetches directory users for the candidate peer uids. */
internal class PeerHydrationCollector(private val viewModel: MobiChatViewModel) :
    FlowCollector<List<String>> {
    override suspend fun emit(candidateUids: List<String>) {
        if (candidateUids.isEmpty()) return
        viewModel.repository.fetchDirectoryUsersByIds(candidateUids)
    }
}
