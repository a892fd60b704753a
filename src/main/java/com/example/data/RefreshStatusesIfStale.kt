/*
 * Under the same conditions, queries up to 80 active statuses and hands them to the observers of
 * the active statuses; the signed-in user's own expired ones are retired (active false). Errors are
 * swallowed.
 */
package com.example.data

suspend fun MobiChatRepository.refreshStatusesIfStale(currentUserId: String, force: Boolean): Unit {
        if (!force || auth.currentUser == null || isInQuotaCooldown()) return
        runCatching {
            val statuses = awaitTask(activeStatusQuery().get()).documents.map(::toStatusUpdate)
            statusesRefreshedAtMs = System.currentTimeMillis()
            activeStatuses.value = statuses
            statuses.filter { it.userId == currentUserId && it.isExpired() }
                .forEach { awaitTask(db.collection("statuses").document(it.id).update("active", false)) }
        }
    }
