/*
 * Adapts saveChatMediaToPhone into a five-argument function taking two strings, two nullable
 * strings and a byte array, all passed unchanged to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SaveChatMediaToPhone(private val viewModel: MobiChatViewModel) : Function5<String, String, String?, String?, ByteArray, Unit> {
    override fun invoke(p1: String, p2: String, p3: String?, p4: String?, p5: ByteArray) {
        viewModel.saveChatMediaToPhone(p1, p2, p3, p4, p5)
    }
}
