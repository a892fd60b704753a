/*
 * Fallback for a failed chat-list flow, so observers receive a list rather than the error.
 */
package com.example.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * コルーチンキャンセルは rethrow し、それ以外のエラーは UI へ空リストで返す。
 */
internal suspend fun FlowCollector<List<ChatRoom>>.handleLocalChatsError(
    err: Throwable,
) {
    if (err is CancellationException) throw err
    emit(emptyList())
}
