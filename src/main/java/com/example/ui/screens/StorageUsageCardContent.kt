/*
 * Renders one chat's storage row inside a column. The left side shows the chat title and a
 * one-line summary of message count and byte sizes, and the right side has a button that hands the
 * whole usage record back to the caller to clear large media.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.storage.ChatStorageUsage
import com.example.ui.components.formatBytes

@Composable
fun ColumnScope.StorageUsageCardContent(
    usage: ChatStorageUsage,
    onDeleteLargeMediaKeepingText: (ChatStorageUsage) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this text column all the width the button leaves, so a long title
        // ellipsizes instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = usage.title,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "${usage.messageCount} msgs \u2022 ${formatBytes(usage.totalBytes)} (Vid ${formatBytes(usage.videoBytes)}, Pic ${formatBytes(usage.photoBytes)})",
                fontSize = 11.5.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Remembering the lambda keyed on both the callback and the usage keeps the same onClick
        // instance across recompositions until either one changes.
        TextButton(
            onClick = remember(onDeleteLargeMediaKeepingText, usage) {
                { onDeleteLargeMediaKeepingText(usage) }
            }
        ) {
            Text("Clear Large Media", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        }
    }
}
