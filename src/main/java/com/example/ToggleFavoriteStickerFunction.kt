/*
 * Wraps the view model's favorite-sticker toggle as a one-argument function value, passing each
 * sticker ID through unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleFavoriteStickerFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(stickerId: String) {
        receiver.toggleFavoriteSticker(stickerId)
    }
}
