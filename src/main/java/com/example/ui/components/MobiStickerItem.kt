/*
 * One catalog sticker: id, emoji, label and one packed accent color.
 */
package com.example.ui.components

data class MobiStickerItem(
    val id: String,
    val emoji: String,
    val label: String,
    val accentHex: Long,
)
