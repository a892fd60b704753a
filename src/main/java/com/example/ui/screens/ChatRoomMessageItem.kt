/*
 * Renders one row of a chat room's shared-media list inside a lazy list item: a type glyph, the
 * file name, a sender and time line, and a save icon. The class holds the message list, the theme
 * flag, the loader and save callbacks, and the MutableState holders for the dialog, viewers and
 * audio sheet. invoke picks one message by index and passes all of these to ChatRoomMessageOpenAction,
 * whose result becomes the row's tap action. The row itself only displays; whatever a tap does
 * goes through those shared holders and callbacks.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.formatTime24hKampala
import com.example.ui.theme.WaDarkBg
import com.example.ui.theme.WaGreen
import com.example.ui.theme.WaLightBlue
import com.example.ui.theme.WaMutedGrey
import java.util.Date

/**
 * Holding these values as fields lets the list call site pass only the item scope and index. The
 * MutableState fields are shared with the caller, so any write made through them is visible to it.
 */
class ChatRoomMessageItem(
    private val items: List<com.example.data.DecryptedChatMessage>,
    private val isDarkActive: Boolean,
    private val onLoadMessageMediaBytes: suspend (com.example.data.EncryptedMessage) -> ByteArray?,
    private val onSaveChatMediaToPhone: (String, String, String?, String?, ByteArray) -> Unit,
    private val showSharedMediaDialog: MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val activePhotoViewer: MutableState<ChatPhotoViewerState?>,
    private val context: Context,
    private val activeVideoViewer: MutableState<ChatVideoViewerState?>,
    private val onShowMessage: (String) -> Unit,
    private val expandedAudioSheetMsg: MutableState<com.example.data.DecryptedChatMessage?>
) {
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, idx: Int) {
        val messageItem = items[idx]
        val rowBg = if (isDarkActive) WaDarkBg else MaterialTheme.colorScheme.surfaceVariant

        // The handler is rebuilt only when one of the listed keys changes, so recomposing the same
        // message reuses the same lambda instead of creating a new one each time.
        val rowClickLambda: () -> Unit = remember(messageItem, showSharedMediaDialog, scope, onLoadMessageMediaBytes, activePhotoViewer, context, activeVideoViewer, onSaveChatMediaToPhone, onShowMessage) {
            ChatRoomMessageOpenAction(
                item = messageItem,
                scope = scope,
                showSharedMediaDialogState = showSharedMediaDialog,
                expandedAudioSheetMsgState = expandedAudioSheetMsg,
                onLoadMessageMediaBytes = onLoadMessageMediaBytes,
                context = context,
                onSaveChatMediaToPhone = onSaveChatMediaToPhone,
                onShowMessage = onShowMessage,
                activePhotoViewerState = activePhotoViewer,
                activeVideoViewerState = activeVideoViewer
            )
        }

        // clip comes before background so the fill gets the 10dp rounded corners. clickable sits
        // before padding so the whole row, padding included, takes taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(rowBg)
                .clickable(onClick = rowClickLambda)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // messageType is matched as an exact string. Any other value, including a lowercase
            // "image", falls back to the generic file icon.
            val mediaGlyphIcon = when (messageItem.raw.messageType) {
                "IMAGE" -> Icons.Default.PhotoLibrary
                "VIDEO" -> Icons.Default.Videocam
                "AUDIO" -> Icons.Default.GraphicEq
                else -> Icons.AutoMirrored.Filled.InsertDriveFile
            }
            Icon(
                imageVector = mediaGlyphIcon,
                contentDescription = null,
                tint = WaGreen
            )
            // weight(1f) gives the text column all the width left after the two icons, so a long
            // name is cut with an ellipsis instead of pushing the save icon off the row.
            Column(
                modifier = Modifier
                    .weight(1f)
            ) {
                // When fileName is null, the message type is shown instead, for example "VIDEO".
                Text(
                    text = messageItem.raw.fileName ?: messageItem.raw.messageType,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // When createdAt is missing, the current time is used, so the line still reads
                // "sender • time" instead of failing.
                Text(
                    text = messageItem.raw.senderName + " • " + (messageItem.raw.createdAt?.toDate() ?: Date()).let {
                        formatTime24hKampala(it)
                    } ,
                    color = WaMutedGrey,
                    fontSize = 11.sp
                )
            }
            // The save icon has no click handler of its own, so tapping it runs the row's handler
            // like a tap anywhere else on the row.
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = "Save",
                tint = WaLightBlue,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
