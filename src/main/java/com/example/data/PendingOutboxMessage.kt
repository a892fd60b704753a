/*
 * One message that waits in the phone's outbox (a local_messages row in the PENDING state) until
 * flushPendingOutboxMessages sends it.
 */
package com.example.data

data class PendingOutboxMessage(
    val chatId: String,
    val messageId: String
)
