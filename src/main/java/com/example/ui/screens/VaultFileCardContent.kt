/*
 * Lays out one vault file as a single padded row inside the caller's Column, since the function
 * extends ColumnScope. The caller supplies the date already formatted as text. Each button's click
 * handler comes from a separate builder function and is cached with remember. The delete handler
 * gets the shared confirmDeleteVaultFile state holder rather than the file list.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.storage.VaultFile
import com.example.ui.components.formatBytes

// Card body for one vault file: icon, name and details, then share, open and delete buttons.
@Composable
internal fun ColumnScope.VaultFileCardContent(
    context: Context,
    file: VaultFile,
    dateStr: String,
    confirmDeleteVaultFile: MutableState<VaultFile?>
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the text column the width left after the icon and three buttons, so a
        // long name is ellipsized instead of pushing the buttons off the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                file.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Joins category, size from formatBytes and the given date with bullets, for example
            // "Docs • <size> • <date>". It has no line limit, so it can wrap.
            Text(
                "${file.category} • ${formatBytes(file.sizeBytes)} • $dateStr",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Keyed on context and file, so the handler is rebuilt only when one of them changes and
        // stays the same across other recompositions.
        val onShare = remember(context, file) { shareVaultFileOption(context, file) }
        IconButton(onClick = onShare) { Icon(Icons.Default.Share, null) }
        val onOpen = remember(context, file) { openVaultFileClick(context, file) }
        IconButton(onClick = onOpen) { Icon(Icons.Default.OpenInNew, null) }
        // Keyed only on file, so the state holder captured when the handler is built is kept until
        // the file changes.
        val onDelete = remember(file) { confirmDeleteVaultFileOption(file, confirmDeleteVaultFile) }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) }
    }
}
