/*
 * Opens the system share chooser for a chat PDF at the given URI, using the room title as the
 * subject; any launch failure comes back as a failed Result.
 */
package com.example.ui

import android.content.Intent
import android.net.Uri

import com.example.data.ChatRoom

internal fun MobiChatViewModel.sharePdfChat(uri: Uri, room: ChatRoom): Result<Unit> = runCatching {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "OLI OTYA Chat PDF - ${room.title}")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(sendIntent, "Share Chat PDF")
    // The chooser is started from an application context rather than an activity, so it needs a
    // new task.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    appContext.startActivity(chooser)
}
