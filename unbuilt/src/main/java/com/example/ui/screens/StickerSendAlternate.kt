/*
 * Sends the item exactly as StickerSendAction does: the id, the "glyph label" text and a null
 * payload, followed by onDismiss.
 */
package com.example.ui.screens

class StickerSendAlternate(
    private val onSendSticker: (id: String, label: String, payload: String?) -> Unit,
    private val item: RichStickerPackItem,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSendSticker(item.id, "${item.emojiOrGlyph} ${item.label}", null)
        onDismiss()
    }
}
