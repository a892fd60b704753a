/*
 * Supplies fixed UI fragments for a GIF badge and for a background-notification prompt, covering
 * its icon, title, explanatory text and button labels. Each fragment is a composable lambda kept
 * in a field of one object, so repeated uses share one instance. The RowScope-typed fields fit
 * slots whose content receiver is RowScope, as Material 3 buttons use. They only emit text or
 * icons and handle no clicks themselves.
 */
@file:Suppress("ktlint")

package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.whatsAppGreen

internal object MobiComponentsPieces {
  internal var gifLabel: @Composable (() -> Unit) = @Composable {
    // Unlike the badge in the message bubble, this one uses a fixed 10 sp size and 7 dp horizontal
    // padding rather than theme values.
    Text(text = "GIF", modifier = Modifier.padding(horizontal = 7.dp, vertical =
        2.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
  }

  internal var closeLabelPrimary: @Composable (RowScope.() -> Unit) =
      @Composable { 
    // The primary colour makes this the emphasised Close label, and the next field is the muted
    // one.
    Text(text = "Close", color = MaterialTheme.colorScheme.primary)
  }

  internal var closeLabel: @Composable (RowScope.() -> Unit) =
      @Composable { 
    // Draws the same label in the muted on-surface-variant colour.
    Text(text = "Close", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal var allowButtonContent: @Composable (RowScope.() -> Unit) =
      @Composable {
    // The icon, a 6 dp gap and the bold label sit side by side because the RowScope receiver
    // places them in a row. The white content assumes the caller draws a filled, coloured
    // background.
    Icon(imageVector = Icons.Filled.BatteryChargingFull, contentDescription =
        null, modifier = Modifier.size(16.dp), tint = Color.White)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Allow", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal var laterLabel: @Composable (RowScope.() -> Unit) =
      @Composable { 
    // The muted colour keeps Later visually weaker than the bold white Allow label.
    Text(text = "Later", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal var backgroundNotificationsIcon: @Composable (() -> Unit) = @Composable {
    // A null description hides this 32 dp icon from accessibility services, so the title text
    // carries the meaning.
    Icon(imageVector = Icons.Filled.NotificationsActive, contentDescription =
        null, modifier = Modifier.size(32.dp), tint = whatsAppGreen)
  }

  internal var backgroundNotificationsTitle: @Composable (() -> Unit) = @Composable {
    // At 18 sp and bold, this title sits above the 14 sp body text in visual weight.
    Text(text = "Background Notifications", fontSize = 18.sp, fontWeight =
        FontWeight.Bold)
  }

  internal var backgroundNotificationsText: @Composable (() -> Unit) = @Composable {
    // Muted 14 sp body copy. The message is a fixed literal, so changing its wording means editing
    // this line.
    Text(text = "Allow OZARA+ to stay active 24/7 for instant messages and calls? Choose Unrestricted battery so chats never sleep.", color =
        MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
  }
}
