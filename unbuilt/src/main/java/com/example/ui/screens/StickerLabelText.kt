/*
 * Composable wrapper that draws a sticker label in semibold with 14 dp padding on all sides. It
 * renders the same output as GifLabelText.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class StickerLabelText(
    private val lbl: String
) {
    @Composable
    operator fun invoke() {
        Text(lbl, modifier = Modifier.padding(14.dp), fontWeight = FontWeight.SemiBold)
    }
}
