/*
 * Renders one pending media upload as a trailing-aligned, clickable bubble in a lazy list, acting
 * as the item-content function that receives an index. Each call looks up the upload at that index
 * and keeps a decoded image preview. It also builds a click handler from the upload, the shared
 * pendingUploads list and the message callback, and remembers both so recomposition reuses them.
 */
package com.example.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

internal class ChatRoomPendingUploadItem(
    private val items: List<PendingMediaUpload>,
    private val pendingUploads: SnapshotStateList<PendingMediaUpload>,
    private val onShowMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, so this list must match the item count given to the lazy
        // list.
        val upload = items[index]
        // Decoded once per upload id; a failed decode yields no preview.
        val previewImage: ImageBitmap? = remember(upload.id) {
            if (upload.isImage) {
                try {
                    // A null result for undecodable bytes passes through the safe call, leaving no
                    // preview.
                    BitmapFactory.decodeByteArray(upload.previewBytes, 0, upload.previewBytes.size)
                        ?.asImageBitmap()
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        }
        // CenterEnd puts the bubble at the trailing edge of the full-width row.
        Box(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The handler is rebuilt when the upload, the list or the callback changes identity.
            val onClick = remember(upload, pendingUploads, onShowMessage) {
                CancelUploadAction(upload, pendingUploads, onShowMessage)
            }
            Surface(
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .clickable(onClick = onClick),
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFF005C4B)
            ) {
                UploadPreviewContent(previewImage, upload)
            }
        }
    }
}
