/*
 * Deletes each id in a fixed list from the local chat store, one after another, with each delete
 * wrapped in runCatching so its exception is swallowed.
 */
package com.example.data

import kotlinx.coroutines.CoroutineScope

class ExpiredChatMessageDeleter(
    private val expiredIds: List<String>,
    private val repository: MobiChatRepository
) {
    suspend fun deleteExpired(scope: CoroutineScope) {
        expiredIds.forEach { id ->
            // A failed delete does not stop the remaining ones
            scope.runCatching { repository.localChatDao.deleteMessageById(id) }
        }
    }
}
