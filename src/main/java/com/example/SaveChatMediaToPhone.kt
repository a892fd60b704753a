/*
 * Adapts saveChatMediaToPhone into a five-argument function taking two strings, two nullable
 * strings and a byte array, all passed unchanged to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SaveChatMediaToPhone(private val viewModel: MobiChatViewModel) : Function5<String, String, String?, String?, ByteArray, Unit> {
    override fun invoke(messageId: String, messageType: String, fileName: String?, mimeType: String?, bytes: ByteArray) {
        viewModel.saveChatMediaToPhone(messageId, messageType, fileName, mimeType, bytes)
    }
}
