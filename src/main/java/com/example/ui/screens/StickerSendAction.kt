/*
 * Function object that sends a store sticker with the label "glyph label" and no payload, then
 * calls onDismiss.
 */
package com.example.ui.screens

class StickerSendAction(
    private val onSendSticker: (id: String, label: String, payload: String?) -> Unit,
    private val item: RichStickerPackItem,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSendSticker(item.id, "${item.emojiOrGlyph} ${item.label}", null)
        onDismiss()
    }
}
