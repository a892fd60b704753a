/*
 * Composable wrapper that shows the given GIF label as semibold text with 14 dp padding on every
 * side, so it must be invoked during composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class GifLabelText(
    private val lbl: String
) {
    @Composable
    operator fun invoke() {
        Text(lbl, modifier = Modifier.padding(14.dp), fontWeight = FontWeight.SemiBold)
    }
}
