/*
 * A sticker made up of an id, a label, the text in imageB64, and createdAtMs.
 */
package com.example.data

data class CustomStickerItem(
    val id: String,
    val label: String,
    val imageB64: String,
    val createdAtMs: Long
)
