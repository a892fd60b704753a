/*
 * The create-group page: a name, whether the group is public, whether to share its invite once it
 * exists, and members picked from my contacts (searchable). Create hands all four to onCreate.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.LocalizedStrings
import com.example.data.UserPublic
import com.example.ui.components.UserAvatar

@Composable
fun CreateGroupFullPage(
    contacts: List<UserPublic>,
    strings: LocalizedStrings,
    isLoading: Boolean,
    onSearchDirectory: (String) -> Unit,
    onDismiss: () -> Unit,
    onCreate: (title: String, selectedIds: List<String>, shouldShare: Boolean, isPublic: Boolean) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var isPublic by remember { mutableStateOf(false) }
    var shouldShare by remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateListOf<String>() }
    val shown = contacts.filter {
        query.isBlank() || it.displayName.contains(query.trim(), true) || it.username.contains(query.trim().removePrefix("@"), true)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, strings.cancelButton) }
                    Text(strings.createGroupTitle, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                }
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth().testTag("create_group_title"),
                    label = { Text(strings.groupNameLabel) }, singleLine = true)
                SwitchRow("Public group (anyone can find and join)", isPublic) { isPublic = it }
                SwitchRow(strings.shareGroupLabel, shouldShare) { shouldShare = it }
                Text(strings.groupMembersHint, color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedTextField(query, { query = it; onSearchDirectory(it) }, Modifier.fillMaxWidth(),
                    placeholder = { Text(strings.searchPlaceholder) }, singleLine = true)
                LazyColumn(Modifier.weight(1f)) {
                    items(shown, key = { it.userId }) { user ->
                        val checked = user.userId in selectedIds
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = CreateGroupUserCheckClick(checked, selectedIds, user)).padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            UserAvatar(user.displayName, user.avatarData, user.online, 40.dp, user.avatarUrl)
                            Column(Modifier.weight(1f)) {
                                Text(user.displayName, fontWeight = FontWeight.SemiBold)
                                Text("@${user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Checkbox(checked, CreateGroupUserSwitchChange(selectedIds, user))
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onDismiss) { Text(strings.cancelButton) }
                    Button(
                        onClick = { onCreate(title.trim(), selectedIds.toList(), shouldShare, isPublic) },
                        enabled = title.isNotBlank() && !isLoading,
                        modifier = Modifier.testTag("create_group_submit")
                    ) {
                        if (isLoading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text("${strings.createButton} (${selectedIds.size})")
                    }
                }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
