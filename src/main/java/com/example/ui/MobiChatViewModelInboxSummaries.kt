/*
 * Turns any error ending the inbox flow into one emitted empty chat list.
 */
package com.example.ui

import com.example.data.ChatRoom
import kotlinx.coroutines.flow.FlowCollector

/**
 * Replaces a failed inbox flow with an empty list.
 */
internal suspend inline fun FlowCollector<List<ChatRoom>>.emitEmptyInboxOnError(cause: Throwable) {
    emit(emptyList())
}
