/*
 * Keeps small pieces of message-bubble UI as composable lambdas stored in fields of one object: a
 * filler spacer, a close icon, an options icon and a GIF label. Because each piece lives in a
 * field, every use refers to the same lambda instance rather than building a new one. Nothing here
 * holds state. Callers read a field and invoke it inside their own composition.
 */
@file:Suppress("ktlint")

package com.example.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.WhatsAppStyle

internal object MessageBubblePieces {
  /**
   * Ignores its String argument and fills whatever space the caller's layout gives it.
   */
  internal var fillerSpacer: @Composable ((String) -> Unit) = { capture: String ->
    Spacer(modifier = Modifier.fillMaxSize())
  }

  internal var closePhotoIcon: @Composable (() -> Unit) = @Composable {
    // The white tint assumes a dark backdrop behind the close control, and the description is what
    // accessibility services read out.
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close photo", tint =
        Color.White)
  }

  internal var optionsIconMine: @Composable (() -> Unit) = @Composable {
    // The tint is the theme's muted text colour at 72% opacity, so this 16 dp icon stays less
    // prominent than the message text.
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Message options",
        modifier = Modifier.size(16.dp), tint =
        WhatsAppStyle.textMuted.copy(alpha = 0.72f))
  }

  internal var gifLabel: @Composable (() -> Unit) = @Composable {
    // Padding of 6 dp by 2 dp leaves room around the label inside whatever container the caller
    // supplies.
    Text(text = "GIF", modifier = Modifier.padding(horizontal = 6.dp, vertical =
        2.dp), color = Color.White, fontSize = WhatsAppStyle.gifBadgeFontSize,
        fontWeight = FontWeight.Bold)
  }

  internal var optionsIconTheirs: @Composable (() -> Unit) = @Composable {
    // Uses the same icon, size and tint as the options icon above, so both render alike.
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Message options",
        modifier = Modifier.size(16.dp), tint =
        WhatsAppStyle.textMuted.copy(alpha = 0.72f))
  }
}
