/*
 * Orders chat requests newest first by update time, falling back to creation time; a request with
 * neither sorts last.
 */
package com.example.data

class ChatRequestUpdatedAtComparator : Comparator<ChatRequest> {
    private fun timeOf(request: ChatRequest): Long =
        (request.updatedAt?.toDate() ?: request.createdAt?.toDate())?.time ?: 0L

    override fun compare(a: ChatRequest, b: ChatRequest): Int =
        compareValues(timeOf(b), timeOf(a))
}
