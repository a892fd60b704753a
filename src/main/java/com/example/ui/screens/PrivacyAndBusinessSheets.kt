/*
 * The settings' two sheets. Privacy: online status, ghost mode, who sees last seen, photo, about
 * and status, the phone number in groups, the spam detector, self-destruct after inactivity, app
 * lock and its PIN. Business: the business profile (hours, greeting and away messages, payment
 * numbers) and the product catalogue.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.AddBusinessProductRef
import com.example.RemoveBusinessProductRef
import com.example.SetAppLockEnabledRef
import com.example.SetAppLockPinRef
import com.example.SetGhostModeRef
import com.example.SetHiddenPhoneInGroupsRef
import com.example.SetOnlineStatusVisibleRef
import com.example.SetPrivacyAudienceRef
import com.example.SetSelfDestructDaysRef
import com.example.SetSpamDetectorEnabledRef
import com.example.UpdateBusinessProfileRef
import com.example.data.BusinessProductItem
import com.example.data.BusinessProfileConfig
import com.example.data.FeaturePreferencesStore
import com.example.data.PrivacyAudience
import com.example.ui.MobiChatViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacySheet(viewModel: MobiChatViewModel, onDismiss: () -> Unit) {
    val theme by viewModel.localThemeConfig.collectAsState()
    val features by viewModel.featureState.collectAsState()
    val pinHash by viewModel.appLockPinHash.collectAsState()
    var pin by remember { mutableStateOf("") }
    val audience = SetPrivacyAudienceRef(viewModel)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Privacy", style = MaterialTheme.typography.titleLarge)
            SettingsSwitch("Show when I'm online", theme.onlineStatusVisible, onChange = SetOnlineStatusVisibleRef(viewModel))
            SettingsSwitch("Ghost mode", features.ghostMode, "Hide last seen, typing and online", SetGhostModeRef(viewModel))
            listOf(
                Triple("Last seen", FeaturePreferencesStore.K_PRIV_LAST_SEEN, features.privacyLastSeen),
                Triple("Profile photo", FeaturePreferencesStore.K_PRIV_PHOTO, features.privacyProfilePhoto),
                Triple("About", FeaturePreferencesStore.K_PRIV_ABOUT, features.privacyAbout),
                Triple("Status", FeaturePreferencesStore.K_PRIV_STATUS, features.privacyStatus),
            ).forEach { (title, key, selected) ->
                SettingsChoice(title, PrivacyAudience.entries, selected, { it.label }) { audience(key, it) }
            }
            SettingsSwitch("Hide my phone number in groups", features.hiddenPhoneInGroups, onChange = SetHiddenPhoneInGroupsRef(viewModel))
            SettingsSwitch("Spam & scam detector", features.spamDetectorEnabled, onChange = SetSpamDetectorEnabledRef(viewModel))
            SettingsChoice("Delete my account after inactivity", listOf(0, 30, 90, 180, 365), features.selfDestructInactivityDays,
                { if (it == 0) "Never" else "$it days" }, SetSelfDestructDaysRef(viewModel))
            SettingsSwitch("App lock", theme.appLockEnabled, onChange = SetAppLockEnabledRef(viewModel))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    pin, { pin = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f), label = { Text("PIN") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                TextButton(enabled = pin.length >= 4, onClick = { SetAppLockPinRef(viewModel)(pin); pin = "" }) { Text("Set PIN") }
                if (pinHash.isNotEmpty()) TextButton(onClick = { SetAppLockPinRef(viewModel)(null) }) { Text("Remove PIN") }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessSheet(viewModel: MobiChatViewModel, onDismiss: () -> Unit) {
    val features by viewModel.featureState.collectAsState()
    var draft by remember(features.businessProfile) { mutableStateOf(features.businessProfile) }
    var productTitle by remember { mutableStateOf("") }
    var productPrice by remember { mutableStateOf("") }
    var productDescription by remember { mutableStateOf("") }
    val fields = listOf<Triple<String, String, BusinessProfileConfig.(String) -> BusinessProfileConfig>>(
        Triple("Business name", draft.businessName) { copy(businessName = it) },
        Triple("Category", draft.category) { copy(category = it) },
        Triple("Address", draft.address) { copy(address = it) },
        Triple("Hours", draft.hours) { copy(hours = it) },
        Triple("Greeting message", draft.greetingMessage) { copy(greetingMessage = it) },
        Triple("Away message", draft.awayMessage) { copy(awayMessage = it) },
        Triple("MTN MoMo number", draft.mtnMomoNumber) { copy(mtnMomoNumber = it) },
        Triple("Airtel Money number", draft.airtelMoneyNumber) { copy(airtelMoneyNumber = it) },
        Triple("Card payment link", draft.cardPayLink) { copy(cardPayLink = it) },
    )
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Business profile", style = MaterialTheme.typography.titleLarge)
            SettingsSwitch("Business account", draft.enabled) { draft = draft.copy(enabled = it) }
            fields.forEach { (label, value, set) ->
                OutlinedTextField(value, { draft = draft.set(it) }, Modifier.fillMaxWidth(), label = { Text(label) })
            }
            SettingsSwitch("Send away message", draft.awayEnabled) { draft = draft.copy(awayEnabled = it) }
            Button(onClick = { UpdateBusinessProfileRef(viewModel)(draft) }) { Text("Save business profile") }

            Text("Catalogue", style = MaterialTheme.typography.titleMedium)
            features.businessCatalog.forEach { product ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${product.title} • ${product.priceText} ${product.currency}", Modifier.weight(1f))
                    IconButton(onClick = { RemoveBusinessProductRef(viewModel)(product.id) }) { Icon(Icons.Default.Delete, "Remove ${product.title}") }
                }
            }
            OutlinedTextField(productTitle, { productTitle = it }, Modifier.fillMaxWidth(), label = { Text("Product") }, singleLine = true)
            OutlinedTextField(productPrice, { productPrice = it }, Modifier.fillMaxWidth(), label = { Text("Price") }, singleLine = true)
            OutlinedTextField(productDescription, { productDescription = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
            TextButton(enabled = productTitle.isNotBlank() && productPrice.isNotBlank(), onClick = {
                AddBusinessProductRef(viewModel)(
                    BusinessProductItem("prod_${System.currentTimeMillis()}", productTitle.trim(), productPrice.trim(), description = productDescription.trim())
                )
                productTitle = ""; productPrice = ""; productDescription = ""
            }) { Text("Add product") }
        }
    }
}
