/*
 * Opens the photo viewer for one message by publishing its id with the given title and image
 * bytes.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.EncryptedMessage

class ShowPhotoAction(
    private val rawMsg: EncryptedMessage,
    private val activePhotoViewer: MutableState<Triple<String, String, ByteArray>?>
) : (String, ByteArray) -> Unit {
    override fun invoke(photoTitle: String, photoBytes: ByteArray) {
        // The message id comes from construction, and only the title and bytes come from the call.
        activePhotoViewer.value = Triple(rawMsg.id, photoTitle, photoBytes)
    }
}
