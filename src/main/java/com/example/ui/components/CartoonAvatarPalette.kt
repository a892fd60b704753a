package com.example.ui.components

import androidx.compose.ui.graphics.Color

/**
 * The colours of a cartoon avatar.
 */
data class CartoonAvatarPalette(
    val bgTop: Color,
    val bgBottom: Color,
    val skin: Color,
    val hair: Color,
    val shirt: Color,
    val accessoryStyle: Int,
)
