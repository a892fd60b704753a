/*
 * Describes one sticker, which is unanimated and tagged "Free" unless the caller says otherwise.
 */
package com.example.ui.screens

data class RichStickerPackItem(
    val id: String,
    val emojiOrGlyph: String,
    val label: String,
    val pack: String,
    val animated: Boolean = false,
    val storeTag: String = "Free"
)
