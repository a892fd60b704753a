/*
 * Chooses the admin id source from the flag: live repository updates when true, one empty set when
 * false.
 */
package com.example.ui

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun kotlinx.coroutines.flow.FlowCollector<Set<String>>.adminUidsFlatMapLatest(
    it: Boolean,
    model: MobiChatViewModel
) {
    return if (it) {
                    model.repository.observeAdminUids()
                } else {
                    flowOf(emptySet())
                }.let { emitAll(it) }
}
