/*
 * Under the same conditions, queries up to 80 active statuses, then discards the result and
 * swallows errors.
 */
package com.example.data

suspend fun MobiChatRepository.refreshStatusesIfStale(currentUserId: String, force: Boolean): Unit {
        if (!force || auth.currentUser == null || isInQuotaCooldown()) return
        runCatching { awaitTask(db.collection("statuses").whereEqualTo("active", true).limit(80).get()) }
    }
