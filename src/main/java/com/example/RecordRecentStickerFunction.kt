/*
 * Adapts the view model's recent-sticker recording into a function value that forwards each
 * sticker ID.
 */
package com.example

import com.example.ui.MobiChatViewModel

class RecordRecentStickerFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(stickerId: String) {
        receiver.recordRecentSticker(stickerId)
    }
}
