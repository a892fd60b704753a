/*
 * Merges remote and local universal messages by id into a single list ordered by time.
 */
package com.example.data

class MobiChatRepositoryMergeUniversalMessages {
    suspend operator fun invoke(
        remote: List<UniversalMessage>,
        local: List<UniversalMessage>
    ): List<UniversalMessage> {
        // Remote messages replace local ones that share the same id
        val map = mutableMapOf<String, UniversalMessage>()
        for (m in local) {
            map[m.id] = m
        }
        for (m in remote) {
            map[m.id] = m
        }
        // A missing timestamp sorts as time 0. The sort is stable, so ties keep map insertion
        // order, and a replaced id keeps its local position.
        return map.values.sortedBy { it.createdAt?.toDate()?.time ?: 0L }
    }
}
