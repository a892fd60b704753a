/*
 * Chooses the user list source from the flag: the repository's admin listing for the current user
 * id when true, otherwise one empty list, whose contents are forwarded.
 */
package com.example.ui

import com.example.data.UserPublic
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun kotlinx.coroutines.flow.FlowCollector<List<com.example.data.UserPublic>>.adminUsersFlatMapLatest(
    it: Boolean,
    model: MobiChatViewModel
) {
    return if (it) {
                    model.repository.observeAllUsersForAdmin(model.currentUserId)
                } else {
                    flowOf(emptyList<UserPublic>())
                }.let { emitAll(it) }
}
