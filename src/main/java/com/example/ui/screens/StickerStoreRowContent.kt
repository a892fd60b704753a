/*
 * Renders one sticker store row: the item's glyph, its label with pack and store tag, and a Send
 * button. Pressing Send reports the sticker to onSendSticker with a label built from glyph and
 * label and a null payload, then calls onDismiss, always in that order.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.whatsAppGreen

class StickerStoreRowContent(
    private val item: RichStickerPackItem,
    private val onSendSticker: (id: String, label: String, payload: String?) -> Unit,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(item.emojiOrGlyph, fontSize = 30.sp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this text column all width left over after the glyph, spacer and
            // button.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(item.label, fontWeight = FontWeight.SemiBold)
                // Example: pack "Cats" and storeTag "New" display as "Cats Pack • New" in the
                // theme accent color.
                Text("${item.pack} Pack • ${item.storeTag}", color = whatsAppGreen, fontSize = 12.sp)
            }
            // The click lambda is keyed on all three inputs, so the same instance is reused across
            // recompositions until the callback, item or dismiss action changes.
            val dismissClickHandler = remember(onSendSticker, item, onDismiss) { 
                { 
                    // The label is the glyph, a space, then the label: "😺" and "Hi" give "😺 Hi". A
                    // null payload marks a store sticker, unlike custom stickers, which pass image
                    // data.
                    onSendSticker(item.id, "${item.emojiOrGlyph} ${item.label}", null)
                    onDismiss()
                } 
            }
            Button(onClick = dismissClickHandler, colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen)) { Text("Send") }
        }
    }
}
