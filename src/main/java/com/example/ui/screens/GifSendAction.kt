/*
 * Function object that passes a fixed GIF id and label to onSendGif, then calls onDismiss.
 */
package com.example.ui.screens

class GifSendAction(
    private val onSendGif: (id: String, label: String) -> Unit,
    private val id: String,
    private val lbl: String,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSendGif(id, lbl)
        onDismiss()
    }
}
