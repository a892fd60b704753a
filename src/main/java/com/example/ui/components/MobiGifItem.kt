/*
 * One catalog GIF entry: id, emoji, caption and two packed color values.
 */
package com.example.ui.components

data class MobiGifItem(
    val id: String,
    val emoji: String,
    val caption: String,
    val startHex: Long,
    val endHex: Long,
)
