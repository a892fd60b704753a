/*
 * Supplies the fixed icons and labels that a diagnostics panel places inside its buttons and text
 * fields. The RowScope functions can only be called inside a row-shaped content lambda, such as a
 * button's, where the icon, spacer and text are laid out left to right. None of them takes
 * arguments or holds state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LiveCrimson
import com.example.ui.theme.WhatsAppGreen

@Composable
private fun CopyDeviceTokenIcon() {
    // The content description is the icon's only accessible label, because no text sits beside it.
    Icon(Icons.Filled.ContentCopy, "Copy device token", modifier = Modifier.size(16.dp))
}

@Composable
private fun RowScope.RefreshButtonContent() {
    Icon(Icons.Filled.Refresh, "Refresh token", modifier = Modifier.size(16.dp))
    // The 6.dp gap means the label starts 16 + 6 = 22.dp after the icon's leading edge.
    Spacer(modifier = Modifier.width(6.dp))
    Text("Refresh", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RowScope.CopyTokenButtonContent() {
    Icon(Icons.Filled.ContentCopy, "Copy token", modifier = Modifier.size(16.dp), tint = Color.White)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Copy Token", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.ClearButtonContent() {
    // The null content description makes screen readers skip the icon and announce only the
    // "Clear" text beside it.
    Icon(Icons.Filled.Delete, null, modifier = Modifier.size(16.dp), tint = LiveCrimson)
    Spacer(modifier = Modifier.width(4.dp))
    Text("Clear", color = LiveCrimson)
}

/**
 * The body never uses the RowScope receiver, but the receiver still limits where this can be
 * called.
 */
@Composable
private fun RowScope.RegenerateTokenButtonContent() {
    Text("Regenerate New Token (deleteToken + fetch)", fontSize = 12.sp)
}

@Composable
private fun TopicNameHint() {
    Text("Topic name (e.g. uganda_news)")
}

@Composable
private fun RowScope.SubscribeTopicButtonContent() {
    // With no text beside it, this description is what accessibility services announce for the
    // button.
    Icon(Icons.Filled.Add, "Subscribe topic", tint = Color.White)
}

@Composable
private fun TestTitleText() {
    Text("Test Title")
}

@Composable
private fun TestMessageText() {
    Text("Test Message")
}

@Composable
private fun RowScope.SendLocalTestNotificationButtonContent() {
    Text("Send Local Test Notification", color = Color.White, fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.CopyJsonButtonContent() {
    Text("Copy JSON", color = WhatsAppGreen, fontWeight = FontWeight.Bold)
}
