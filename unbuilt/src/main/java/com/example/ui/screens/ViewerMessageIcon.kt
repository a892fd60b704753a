/*
 * Composable that draws a small green chat icon labelled with a viewer's name for accessibility.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.whatsAppGreen

private class ViewerMessageIcon(
    private val name: String
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // The auto-mirrored icon flips in right-to-left layouts, and the content description names
        // the viewer so screen readers say who will be messaged.
        Icon(
            Icons.AutoMirrored.Filled.Chat,
            contentDescription = "Message $name",
            modifier = Modifier.size(18.dp),
            tint = whatsAppGreen
        )
    }
}
