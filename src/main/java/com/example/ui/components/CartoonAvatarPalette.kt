package com.example.ui.components

import androidx.compose.ui.graphics.Color

/**
 * 头像调色板。
 */
data class CartoonAvatarPalette(
    val bgTop: Color,
    val bgBottom: Color,
    val skin: Color,
    val hair: Color,
    val shirt: Color,
    val accessoryStyle: Int,
)
