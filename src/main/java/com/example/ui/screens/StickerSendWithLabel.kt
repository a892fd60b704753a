/*
 * Sends a sticker with the caller's id and label passed through unchanged and a null payload, then
 * calls onDismiss.
 */
package com.example.ui.screens

class StickerSendWithLabel(
    private val onSendSticker: (id: String, label: String, payload: String?) -> Unit,
    private val id: String,
    private val lbl: String,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSendSticker(id, lbl, null)
        onDismiss()
    }
}
