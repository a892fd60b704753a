/*
 * Sends a custom sticker using its own id and label, with its imageB64 value as the payload, then
 * calls onDismiss.
 */
package com.example.ui.screens

import com.example.data.CustomStickerItem

class CustomStickerSendAction(
    private val onSendSticker: (id: String, label: String, payload: String?) -> Unit,
    private val cst: CustomStickerItem,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSendSticker(cst.id, cst.label, cst.imageB64)
        onDismiss()
    }
}
