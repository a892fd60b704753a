/*
 * Shares a plain-text chat transcript through the system chooser; a failed launch is returned as a
 * failed Result instead of being thrown.
 */
package com.example.ui

import android.content.Intent
import android.net.Uri

import com.example.data.ChatRoom

internal fun MobiChatViewModel.exportChatTranscript(uri: Uri, room: ChatRoom): Result<Unit> = runCatching {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "OLI OTYA Chat - ${room.title}")
        // This lets the receiving app read the content URI without holding its own permission to
        // it.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(sendIntent, "Export Chat Transcript")
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    appContext.startActivity(chooser)
}
