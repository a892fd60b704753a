/*
 * The FCM diagnostics panel of the admin dashboard (OzaraFcmDiagnosticsPanel), and the fixed icons
 * and labels that it places inside its buttons and text fields. The RowScope functions can only be
 * called inside a row-shaped content lambda, such as a button's, where the icon, spacer and text
 * are laid out left to right. None of them takes arguments or holds state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.notifications.OzaraFcmManager
import com.example.ui.MobiChatViewModel
import com.example.ui.theme.LiveCrimson
import com.example.ui.theme.WhatsAppGreen
import kotlinx.coroutines.launch

/**
 * This device's Firebase settings and token (copy, refresh, regenerate), auto-init, topics, a local
 * test notification, the received messages and events, and a sample HTTP v1 request to copy.
 */
@Composable
fun OzaraFcmDiagnosticsPanel(viewModel: MobiChatViewModel) {
    val context = LocalContext.current
    val state by viewModel.fcmInfoState.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val subscribe = remember(viewModel) { SubscribeFcmTopic(viewModel) }
    val toggleAutoInit = remember(viewModel) { ToggleFcmAutoInit(viewModel) }
    var topic by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { inspectFcmEnvironment(context) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("FCM diagnostics", fontWeight = FontWeight.Bold)
        Text(
            "Project ${state.projectId.ifBlank { "—" }} • sender ${state.gcmSenderId.ifBlank { "—" }} • database ${state.databaseId}\n" +
                "${state.packageName} • Play services ${if (state.playServicesInstalled) state.playServicesVersion else "missing"} • " +
                "notifications ${if (state.postNotificationsGranted) "allowed" else "not allowed"}\nSync: ${state.firestoreSyncStatus}" +
                (state.lastError?.let { "\nError: $it" } ?: ""),
            fontSize = 12.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(state.token.ifBlank { "No token yet" }, Modifier.weight(1f), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = { clipboard.setText(AnnotatedString(state.token)) }) { CopyDeviceTokenIcon() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { scope.launch { syncFcmToken(context) } }) { RefreshButtonContent() }
            Button(onClick = { clipboard.setText(AnnotatedString(state.token)) }) { CopyTokenButtonContent() }
        }
        OutlinedButton(onClick = { viewModel.refreshFcmInfo(forceRegenerate = true) }) { RegenerateTokenButtonContent() }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Auto-init", Modifier.weight(1f))
            Switch(state.autoInitEnabled, toggleAutoInit)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(topic, { topic = it }, Modifier.weight(1f), placeholder = { TopicNameHint() }, singleLine = true)
            Button(onClick = { subscribe(topic); topic = "" }) { SubscribeTopicButtonContent() }
        }
        state.subscribedTopics.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("/topics/$t", Modifier.weight(1f))
                TextButton(onClick = { viewModel.unsubscribeFcmTopic(t) }) { Text("Unsubscribe") }
            }
        }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { TestTitleText() }, singleLine = true)
        OutlinedTextField(message, { message = it }, Modifier.fillMaxWidth(), label = { TestMessageText() })
        Button(onClick = { viewModel.triggerFcmDiagnosticTest(title, message) }) { SendLocalTestNotificationButtonContent() }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Received messages (${state.receivedMessages.size})", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton(onClick = viewModel::clearFcmLogs) { ClearButtonContent() }
        }
        state.receivedMessages.forEach { Text("${it.title.ifBlank { it.messageId }}: ${it.body}", fontSize = 12.sp) }
        state.eventLog.take(10).forEach { Text(it, fontSize = 11.sp) }
        val json = remember(state) { OzaraFcmManager.buildFcmHttpV1SampleJson(state) }
        Text(json, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        TextButton(onClick = { clipboard.setText(AnnotatedString(json)) }) { CopyJsonButtonContent() }
    }
}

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
