/*
 * Helpers and small composables for a shared chat screen that flip and reset search, input, reply
 * and inspection state held in Compose MutableState objects the caller owns. Pickers are launched
 * through passed-in launchers. Sends go through a dispatchUniversal callback that takes a type
 * tag, text, optional bytes and optional duration. Each send path first plays a tick sound, gated
 * on the theme's soundEnabled flag. Nothing here keeps state of its own, so callers must pass the
 * same state instances they render.
 */
package com.example.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.example.audio.MobiSoundEffects
import com.example.data.LocalThemeConfig
import com.example.data.UniversalMessage
import com.example.data.UserPublic
import com.example.ui.theme.WhatsAppStyle
import com.example.ui.theme.liveCrimson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns true while content lies beyond the viewport's end, so false means the list already rests
 * at its last item or is too short to scroll.
 */
fun canScrollToBottom(listState: LazyListState): Boolean = listState.canScrollForward

fun onToggleSearch(
    showSearch: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    // The flip happens before the check below, so the query is cleared only on the change from
    // shown to hidden.
    showSearch.value = !showSearch.value
    // Closing the search also clears the query
    if (!showSearch.value) {
        searchQuery.value = ""
    }
}

@Composable
fun SearchToggleIcon(
    showSearch: Boolean
) {
    // One flag picks both the glyph and its content description, so the accessibility text always
    // matches the visible icon.
    Icon(
        imageVector = if (showSearch) Icons.Filled.Close else Icons.Filled.Search,
        contentDescription = if (showSearch) "Close search" else "Search Universal Chat",
        tint = Color.White
    )
}

fun onSearchQueryChange(
    searchQuery: MutableState<String>,
    query: String
) {
    searchQuery.value = query
}

@Composable
fun SearchClearButton(
    searchQuery: MutableState<String>
) {
    // With an empty query the button is left out entirely. Its click empties the query but leaves
    // the search open.
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { searchQuery.value = "" }) {
            Icon(imageVector = Icons.Filled.Close, contentDescription = null)
        }
    }
}

/**
 * The index is ignored and the message id is the key, so item state follows the message when the
 * list is filtered or grows. Ids must be unique, because a lazy list throws on duplicate keys.
 */
fun universalMessageKey(index: Int, item: UniversalMessage): Any = item.id

fun scrollToLatest(
    scope: CoroutineScope,
    filteredMessages: List<UniversalMessage>,
    listState: LazyListState
) {
    scope.launch {
        // lastIndex is -1 for an empty list, and the coerce turns it into 0. For example, 5
        // messages scroll to index 4. The index comes from the filtered list, so it must match the
        // list the state displays.
        listState.animateScrollToItem(filteredMessages.lastIndex.coerceAtLeast(0))
    }
}

fun onCancelReply(
    replyingTo: MutableState<UniversalMessage?>
) {
    replyingTo.value = null
}

fun onInputTextChange(
    inputText: MutableState<String>,
    text: String
) {
    inputText.value = text
}

fun onToggleEmojiPicker(
    showEmojiPicker: Boolean,
    onSetShowEmojiPicker: (Boolean) -> Unit
) {
    // This negates the snapshot value it is given, so a stale value would set the same state
    // again.
    onSetShowEmojiPicker(!showEmojiPicker)
}

fun onSendEmoji(
    txt: String,
    themeConfig: LocalThemeConfig,
    onSetShowEmojiPicker: (Boolean) -> Unit,
    dispatchUniversal: (String, String, ByteArray?, Long?) -> Unit
) {
    // The picker closes first, then the emoji is sent as a TEXT message with no bytes and no
    // duration.
    onSetShowEmojiPicker(false)
    MobiSoundEffects.playSentTickSound(themeConfig.soundEnabled)
    dispatchUniversal("TEXT", txt, null, null)
}

fun onPickFile(
    filePicker: ManagedActivityResultLauncher<Array<String>, *>
) {
    filePicker.launch(arrayOf("*/*"))
}

fun onPickPhoto(
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, *>
) {
    // ImageOnly limits the system picker to images and excludes video.
    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

fun onVoiceNoteRecorded(
    bytes: ByteArray,
    durationSec: Long,
    themeConfig: LocalThemeConfig,
    onShowMessage: (String) -> Unit,
    dispatchUniversal: (String, String, ByteArray?, Long?) -> Unit
) {
    // Voice notes above this byte size are rejected
    if (bytes.size > 360000) {
        // A clip of exactly 360000 bytes is sent, but one of 360001 bytes only shows this message,
        // with no sound and no dispatch.
        onShowMessage("Voice note exceeds size limit for Universal Chat")
    } else {
        MobiSoundEffects.playSentTickSound(themeConfig.soundEnabled)
        // The duration appears in the label and is also passed on its own; for example, 12 gives
        // "Voice note (12s)".
        dispatchUniversal("AUDIO", "Voice note (${durationSec}s)", bytes, durationSec)
    }
}

@Composable
fun DeleteDialog(
    deletingTargetMessage: UniversalMessage,
    onDismiss: () -> Unit,
    onDeleteUniversalMessage: (String) -> Unit,
    myProfile: UserPublic,
    userMap: Map<String, UserPublic>,
    onOpenDirectChat: (UserPublic) -> Unit
) {
    // The title, body and confirm button all branch on the same senderId-to-userId test. For
    // someone else's message, the body previews only the first 60 characters of its text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (deletingTargetMessage.senderId == myProfile.userId) "Delete Message?" else "Message Action"
            )
        },
        text = {
            Text(
                text = if (deletingTargetMessage.senderId == myProfile.userId)
                    "This message will be replaced with \"This message was deleted\" for everyone in Universal Chat."
                else
                    "Message from ${deletingTargetMessage.senderName}: \"${deletingTargetMessage.text.take(60)}\""
            )
        },
        confirmButton = {
            if (deletingTargetMessage.senderId == myProfile.userId) {
                // The id is read before onDismiss runs, so the delete still receives it if
                // dismissing clears the caller's target.
                Button(
                    onClick = {
                        val id = deletingTargetMessage.id
                        onDismiss()
                        onDeleteUniversalMessage(id)
                    },
                    modifier = Modifier.testTag("confirm_delete_universal_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = liveCrimson)
                ) {
                    Text("Delete")
                }
            } else {
                // Other users' messages offer a direct chat with the sender instead
                val sender = userMap[deletingTargetMessage.senderId]
                // If the sender is missing from userMap, no confirm button is shown and only
                // Cancel remains.
                if (sender != null) {
                    Button(
                        onClick = {
                            onDismiss()
                            onOpenDirectChat(sender)
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = WhatsAppStyle.AccentGreen)
                    ) {
                        Text("Message")
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

fun onDismissInspectingUser(
    inspectingUser: MutableState<UserPublic?>
) {
    // Setting the value to null is what closes the inspection view.
    inspectingUser.value = null
}

fun onMessageInspectedUser(
    target: UserPublic,
    onOpenDirectChat: (UserPublic) -> Unit
) {
    // The target is forwarded unchanged. No inspection state is passed in, so any dismissal is
    // left to the caller.
    onOpenDirectChat(target)
}

/**
 * Builds the short preview text shown for a quoted message. An AUDIO message of 125 seconds gives
 * "🎤 Audio 2:05", and a null duration gives 0:00. A FILE message with blank text falls back to
 * "File". Any other type uses the first 120 characters of the text.
 */
private fun replyPreviewLabel(target: UniversalMessage): String = when (target.messageType) {
    "IMAGE" -> "📷 Photo"
    "AUDIO" -> {
        val s = target.audioDurationSec ?: 0L
        "🎤 Audio %d:%02d".format(s / 60, s % 60)
    }
    "FILE" -> "📎 ${target.text.ifBlank { "File" }}"
    else -> target.text.take(120)
}

/**
 * Sends a message and attaches reply metadata when a reply target is pending. With no target, the
 * id, name and preview arguments are all null.
 */
fun dispatchUniversal(
    onSendUniversal: (
        msgType: String, text: String, mediaBytes: ByteArray?, audioSec: Long?,
        replyId: String?, replyName: String?, replyPreview: String?
    ) -> Unit,
    replyingTo: MutableState<UniversalMessage?>,
    msgType: String,
    text: String,
    mediaBytes: ByteArray?,
    audioSec: Long?
) {
    // The target must be read before the holder is cleared on the next line, otherwise the reply
    // metadata would be lost. Clearing the holder also dismisses the pending reply for whatever is
    // sent next.
    val target = replyingTo.value
    replyingTo.value = null
    // A blank sender name is sent as "Member", so a reply never carries an empty name.
    onSendUniversal(
        msgType, text, mediaBytes, audioSec,
        target?.id,
        target?.senderName?.ifBlank { "Member" },
        target?.let { replyPreviewLabel(it) }
    )
}
