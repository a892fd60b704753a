/*
 * Wraps a delete callback as a no-argument function that, when invoked, passes the stored usage's
 * chat id.
 */
package com.example.ui.screens

import com.example.storage.ChatStorageUsage

internal class DeleteLargeMediaAction(
    private val onDeleteLargeMediaKeepingText: (String) -> Unit,
    private val usage: ChatStorageUsage,
) : () -> Unit {
    override fun invoke() {
        onDeleteLargeMediaKeepingText(usage.chatId)
    }
}
