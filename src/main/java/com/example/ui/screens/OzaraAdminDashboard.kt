/*
 * The admin dashboard (OzaraAdminDashboardScreen), for the owner's account and admins only; anyone
 * else sees a notice and the console stays closed, so no admin list is fetched. One tab at a time:
 * health and counts, users, groups and chats, countries, TV channels, top banners (a new one starts
 * from the image the link browser drafted), pricing, app updates, targeted notifications,
 * maintenance, the cinema queue and watermark, and FCM. Rows hand their actions
 * to one AdminPendingConfirmation, which a single dialog shows before the action runs.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ChatRoom
import com.example.data.CountryCatalog
import com.example.data.OzaraBannerItem
import com.example.data.TvCategory
import com.example.data.UserPublic
import com.example.ui.MobiChatViewModel
import com.example.ui.theme.LiveCrimson
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The selected tab is an index into this list, and the screen's when matches on these exact
 * labels, so renaming a label means changing its branch too. The when has no else, so an unmatched
 * label shows an empty body. Index 0, Overview, is the tab shown first.
 */
private val adminTabs = listOf(
    "Overview", "Users", "Chats", "Countries", "TV", "Banners", "Pricing", "Updates", "Notify", "Maintenance", "Cinema", "FCM",
)

/** The console; [onOpenChat] shows a chat the admin opened from a user's row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OzaraAdminDashboardScreen(viewModel: MobiChatViewModel, onBack: () -> Unit, onOpenChat: (String) -> Unit) {
    // Both admin flows are collected, and either one being true is enough to open the console.
    val isAdmin = viewModel.isBossAdmin.collectAsState().value || viewModel.isAdminDoc.collectAsState().value
    // Keyed on isAdmin, so the effect runs again when admin status changes: the old onDispose
    // sends false, then the new run sends the new value. Leaving the screen always sends false.
    DisposableEffect(isAdmin) {
        viewModel.setAdminConsoleActive(isAdmin)
        onDispose { viewModel.setAdminConsoleActive(false) }
    }
    // A chat opened from a user's row (openChat) becomes the active chat: show it.
    val activeChatId by viewModel.activeChatId.collectAsState()
    // Holds the chat id that was active when the screen first composed. A chat that was already
    // open before entering is then not opened again.
    val chatWhenOpened = remember { activeChatId }
    // Runs on each change of activeChatId and passes on only a non-null id that differs from the
    // one at entry. For example, entering with "a" active and later getting "b" calls
    // onOpenChat("b"). Going back to "a" calls nothing.
    LaunchedEffect(activeChatId) { activeChatId?.takeIf { it != chatWhenOpened }?.let(onOpenChat) }
    // A single slot shared by every tab. Setting a new confirmation replaces any unanswered one,
    // and the dialog at the end of this function shows whatever it holds.
    val pendingConfirm = remember { mutableStateOf<AdminPendingConfirmation?>(null) }
    // Plain remember, so the selected tab goes back to Overview whenever the screen leaves
    // composition.
    var tab by remember { mutableIntStateOf(0) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Admin Dashboard") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
        )
    }) { pad ->
        if (!isAdmin) {
            // Non-admins get only this notice. return@Scaffold ends the content lambda, so no tab
            // is composed.
            Text("Admins only", Modifier.padding(pad).padding(24.dp))
            return@Scaffold
        }
        // Tab row on top, with the selected tab's body in a scrolling column below it.
        Column(Modifier.padding(pad).fillMaxSize()) {
            ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
                adminTabs.forEachIndexed { i, label -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) }) }
            }
            // A single vertical scroll wraps the whole tab body, and each tab emits its rows
            // straight into this Column. A lazy list placed inside would get unbounded height,
            // which Compose does not allow.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (adminTabs[tab]) {
                    "Overview" -> AdminOverview(viewModel)
                    "Users" -> AdminUsers(viewModel, pendingConfirm)
                    "Chats" -> AdminChats(viewModel, pendingConfirm)
                    "Countries" -> {
                        // A country counts as enabled unless its code is in disabledCountryCodes.
                        val control by viewModel.countryControl.collectAsState()
                        CountryCatalog.getCountries().forEach {
                            CountryRowContent(it, it.code !in control.disabledCountryCodes, viewModel, pendingConfirm)
                        }
                    }
                    "TV" -> AdminTvChannels(viewModel, pendingConfirm)
                    "Banners" -> AdminBanners(viewModel, pendingConfirm)
                    "Pricing" -> AdminPricing(viewModel)
                    "Updates" -> AdminUpdates(viewModel, pendingConfirm)
                    "Notify" -> AdminNotify(viewModel)
                    "Maintenance" -> AdminMaintenance(viewModel, pendingConfirm)
                    "Cinema" -> AdminCinema(viewModel)
                    "FCM" -> {
                        // Each device shows its display name, or its userId when the name is
                        // blank, and the first 16 characters of its token followed by an ellipsis.
                        val devices by viewModel.adminFcmDevices.collectAsState()
                        AdminHeader("FCM devices (${devices.size})")
                        devices.forEach { d ->
                            AdminCard(d.displayName.ifBlank { d.userId }, "${d.email} • ${d.platform} ${d.appVersion} • ${d.fcmToken.take(16)}… • ${d.topics.joinToString()}")
                        }
                        // The diagnostics panel comes after the device list, inside the same
                        // scrolling column.
                        OzaraFcmDiagnosticsPanel(viewModel)
                    }
                }
            }
        }
    }
    // Drawn outside the Scaffold, so the dialog sits above any tab. Confirm clears the slot before
    // it runs onConfirm, which means an action that sets a new confirmation is not wiped out.
    // Destructive actions get a crimson confirm button.
    pendingConfirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = { pendingConfirm.value = null },
            title = { Text(c.title) },
            text = { Text(c.message) },
            confirmButton = {
                Button(
                    onClick = { pendingConfirm.value = null; c.onConfirm() },
                    colors = if (c.isDestructive) ButtonDefaults.buttonColors(containerColor = LiveCrimson) else ButtonDefaults.buttonColors(),
                ) { Text(c.confirmLabel) }
            },
            dismissButton = { TextButton(onClick = { pendingConfirm.value = null }) { Text("Cancel") } },
        )
    }
}

// ── Helpers of UserRowContent's buttons ──

/** Asks before opening a direct chat with [user]; the dashboard then shows it. */
internal fun openChat(user: UserPublic, viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    // The arguments are title, message and confirm label, with the action as the trailing lambda.
    // The empty callback leaves any navigation to the screen's activeChatId effect.
    pendingConfirm.value = AdminPendingConfirmation("Open chat?", "Start a direct chat with ${user.displayName}.", "Open") {
        viewModel.openDirectChat(user) {}
    }
}

/** Grants or removes the verified black star at once. */
internal fun confirmAction(user: UserPublic, viewModel: MobiChatViewModel) {
    // Runs at once, with no confirmation, and sends the opposite of the row's current verified
    // flag.
    viewModel.adminSetBlackStar(user.userId, !user.verifiedBlackStar)
}

/**
 * showUnban selects the target status: true gives ACTIVE and a normal dialog, false gives
 * SUSPENDED and a destructive one.
 */
internal fun toggleStatus(showUnban: Boolean, user: UserPublic, viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    // The same status string goes into both the message and the call.
    val status = if (showUnban) "ACTIVE" else "SUSPENDED"
    pendingConfirm.value = AdminPendingConfirmation(
        if (showUnban) "Unban @${user.username}?" else "Ban @${user.username}?",
        "Set the account of ${user.displayName} to $status.",
        isDestructive = !showUnban,
    ) { viewModel.adminSetAccountStatus(user.userId, status) }
}

/** Accounts sign in with Google: the app holds no password to reset, and says so. */
internal fun resetPassword(user: UserPublic, viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    // Only shows feedback. No confirmation is raised and nothing is changed.
    viewModel.showFeedback("${user.displayName} signs in with Google: there is no password to reset")
}

/**
 * A destructive confirmation; the delete runs only once the admin confirms it.
 */
internal fun deleteUser(user: UserPublic, viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    pendingConfirm.value = AdminPendingConfirmation(
        "Delete @${user.username}?", "Remove ${user.displayName} from the directory.", "Delete", isDestructive = true,
    ) { viewModel.adminDeleteUser(user.userId) }
}

/** Deletes the group for everyone (DeleteChatConfirmation's confirmed action). */
internal fun DeleteChatAction(viewModel: MobiChatViewModel, chat: ChatRoom): () -> Unit = { viewModel.adminDeleteGroup(chat.id) }

// ── Tabs ──

@Composable
private fun AdminOverview(viewModel: MobiChatViewModel) {
    // Overview tab: it reads the health and count flows and offers two buttons that refresh them.
    val health by viewModel.firestoreHealth.collectAsState()
    val counts by viewModel.adminCounts.collectAsState()
    AdminHeader("Firestore")
    // isConnected has three states: true shows the latency, false shows Not connected, and null
    // shows Checking… or Not checked depending on isChecking. Any error message is added on a new
    // line under the project details.
    AdminCard(
        when (health.isConnected) { true -> "Connected (${health.latencyMs} ms)"; false -> "Not connected"; null -> if (health.isChecking) "Checking…" else "Not checked" },
        "${health.projectId} / ${health.databaseId} • ${health.authEmail}" + (health.errorMessage?.let { "\n$it" } ?: ""),
    )
    AdminHeader("Counts")
    // While loading, only the title changes. The detail shows the error message, or nothing, since
    // AdminCard hides a blank detail.
    AdminCard(
        if (counts.isLoading) "Loading…" else "${counts.totalUsers} users • ${counts.onlineUsers} online • ${counts.totalChats} chats",
        counts.errorMessage ?: "",
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Method references pass the view model calls straight to the buttons.
        OutlinedButton(onClick = viewModel::checkFirestoreConnection) { Text("Check connection") }
        OutlinedButton(onClick = viewModel::refreshRealAdminCounts) { Text("Refresh counts") }
    }
}

/**
 * Users tab: it shows a searchable user list, with a dialog for setting a user's country and
 * extending their access.
 */
@Composable
private fun AdminUsers(viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    // The query lives only in this composable. Each keystroke updates it and asks the view model
    // for search results.
    var query by remember { mutableStateOf("") }
    val users by viewModel.adminUsers.collectAsState()
    val found by viewModel.adminSearchResults.collectAsState()
    val countries by viewModel.userCountryMap.collectAsState()
    val expiries by viewModel.userExpiryMap.collectAsState()
    val inspectingUser = remember { mutableStateOf<UserPublic?>(null) }
    // Remembered so the formatter is built once. It uses the device's default locale.
    val dateFmt = remember { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()) }
    AdminField("Search users", query) { query = it; viewModel.searchAdminUsers(it) }
    (if (query.isBlank()) users else found).forEach { user ->
        Card(Modifier.fillMaxWidth()) {
            // A user missing from the maps gets "—" as country and 0 as expiry. The boolean tells
            // the row whether it is the signed-in admin.
            UserRowContent(
                user, countries[user.userId] ?: "—", expiries[user.userId] ?: 0L, dateFmt, inspectingUser, viewModel,
                user.userId == viewModel.currentUserId, pendingConfirm,
            )
        }
    }
    // UserRowContent receives inspectingUser, and this dialog opens whenever it holds a user.
    inspectingUser.value?.let { user ->
        var country by remember(user) { mutableStateOf(countries[user.userId].orEmpty()) }
        // Days starts at 30 for each newly inspected user.
        var days by remember(user) { mutableStateOf("30") }
        AlertDialog(
            onDismissRequest = { inspectingUser.value = null },
            title = { Text(user.displayName) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A summary line with the username, account status and verified state.
                    Text("@${user.username} • ${user.accountStatus} • ${if (user.verifiedBlackStar) "verified" else "not verified"}")
                    // Shown only when an expiry is known, unlike the row, which gets 0 in that
                    // case.
                    expiries[user.userId]?.let { Text("Access until ${dateFmt.format(java.util.Date(it))}") }
                    AdminField("Country code", country) { country = it }
                    // The country code is trimmed before it is saved.
                    Button(onClick = { viewModel.adminSetUserCountry(user.userId, country.trim()) }) { Text("Set country") }
                    AdminField("Days", days) { days = it }
                    // Text that does not parse falls back to 30 days, so "abc" sends 30 and "7"
                    // sends 7. A negative number such as "-5" parses and is passed on unchanged.
                    Button(onClick = { viewModel.adminExtendUser(user.userId, days.toIntOrNull() ?: 30) }) { Text("Extend access") }
                }
            },
            confirmButton = { TextButton(onClick = { inspectingUser.value = null }) { Text("Close") } },
        )
    }
}

/**
 * Chats tab: reported messages first, then every chat, with a dialog that reads and moderates one
 * chat.
 */
@Composable
private fun AdminChats(viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    val chats by viewModel.adminAllChats.collectAsState()
    val reports by viewModel.reportedItems.collectAsState()
    val inspectingChat = remember { mutableStateOf<ChatRoom?>(null) }
    // The header appears only when there are reports, but the loop below is simply empty without
    // them.
    if (reports.isNotEmpty()) AdminHeader("Reported messages")
    reports.forEach { r ->
        AdminCard("${r.senderName}: ${r.preview}", r.reason) {
            TextButton(onClick = {
                pendingConfirm.value = AdminPendingConfirmation("Delete for all?", r.preview, "Delete", isDestructive = true) {
                    // The report's id is passed as a third argument here; the delete from inside a
                    // chat at the bottom of this function passes only two.
                    viewModel.adminDeleteMessageForAll(r.chatId, r.messageId, r.id)
                }
            }) { Text("Delete for all") }
        }
    }
    AdminHeader("Groups and chats (${chats.size})")
    // Each chat's card gets inspectingChat, and the dialog below opens when it is set.
    chats.forEach { Card(Modifier.fillMaxWidth()) { ChatRoomCardContent(it, inspectingChat, viewModel, pendingConfirm) } }
    inspectingChat.value?.let { chat ->
        val messages by remember(chat.id) { viewModel.observeAdminChatMessages(chat.id) }.collectAsState(emptyList())
        // The directory users are passed into each decryptMessage call.
        val directory by viewModel.directoryUsers.collectAsState()
        AlertDialog(
            onDismissRequest = { inspectingChat.value = null },
            title = { Text(chat.title.ifBlank { chat.id }) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (messages.isEmpty()) Text("No messages")
                    messages.forEach { msg ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each message is decrypted on every recomposition and only its
                            // plaintext is shown. weight(1f) leaves room for the button beside it.
                            Text(
                                "${msg.senderName}: ${viewModel.decryptMessage(chat, msg, directory).plaintext}",
                                Modifier.weight(1f), fontSize = 13.sp,
                            )
                            TextButton(onClick = {
                                pendingConfirm.value = AdminPendingConfirmation("Delete for all?", "Delete this message for every member.", "Delete", isDestructive = true) {
                                    viewModel.adminDeleteMessageForAll(chat.id, msg.id)
                                }
                            }) { Text("Delete for all") }
                        }
                    }
                    // The delete option appears only for chats whose type is exactly "GROUP".
                    if (chat.chatType == "GROUP") {
                        // The inspect dialog closes first. DeleteChatConfirmation returns a
                        // function, and the trailing () calls it at once.
                        OutlinedButton(onClick = { inspectingChat.value = null; DeleteChatConfirmation(chat, viewModel, pendingConfirm)() }) { Text("Delete group") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { inspectingChat.value = null }) { Text("Close") } },
        )
    }
}

/**
 * TV tab: a form for adding a channel, followed by the list of existing channels.
 */
@Composable
private fun AdminTvChannels(viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    val channels by viewModel.tvChannels.collectAsState()
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    // The form starts on Uganda, both as the typed country and as the selected category.
    var country by remember { mutableStateOf("Uganda") }
    var category by remember { mutableStateOf(TvCategory.UGANDA) }
    AdminHeader("Add a TV channel")
    AdminField("Channel name", name) { name = it }
    AdminField("Stream URL (.m3u8 or embed)", url) { url = it }
    AdminField("Country", country) { country = it }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per TvCategory entry. Selecting a chip replaces the current category, so only
        // one is ever selected.
        TvCategory.entries.forEach { FilterChip(selected = category == it, onClick = { category = it }, label = { Text(it.label) }) }
    }
    // After adding, only name and URL are cleared. Country and category stay set for the next
    // channel.
    Button(onClick = { viewModel.adminAddTvChannel(name, url, country, category); name = ""; url = "" }) { Text("Add channel") }
    AdminHeader("TV channels (${channels.size})")
    // ChannelRowContent returns a composable, and the trailing () draws it here.
    channels.forEach { ChannelRowContent(it, viewModel, pendingConfirm)() }
}

/**
 * Banners tab: the two top-banner switches, the list of existing banners, and a form for a new
 * one.
 */
@Composable
private fun AdminBanners(viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    val config by viewModel.topBannerConfig.collectAsState()
    // The action objects are remembered per view model, so recomposition does not rebuild them.
    val save = remember(viewModel) { AdminSaveTopBannerConfig(viewModel) }
    val upsert = remember(viewModel) { AdminUpsertBannerItem(viewModel) }
    val delete = remember(viewModel) { AdminDeleteBannerItem(viewModel) }
    val draftImageUrl by viewModel.browserDraftBannerUrl.collectAsState()
    // The draft image URL is read only when this state is first created. A draft that arrives
    // later does not refill the field.
    var item by remember { mutableStateOf(OzaraBannerItem(imageUrl = draftImageUrl.orEmpty())) }
    // Each switch saves straight away, as a copy of the current config with one flag changed.
    AdminSwitch("Top banner shown", config.enabled) { save(config.copy(enabled = it)) }
    AdminSwitch("Auto-play", config.autoPlay) { save(config.copy(autoPlay = it)) }
    config.banners.forEach { b ->
        AdminCard(b.title, "${b.sponsorName} • ${b.views} views • ${b.clicks} clicks") {
            TextButton(onClick = {
                pendingConfirm.value = AdminPendingConfirmation("Delete banner?", b.title, "Delete", isDestructive = true) { delete(b.id) }
            }) { Text("Delete") }
        }
    }
    AdminHeader("Add a banner")
    AdminField("Title", item.title) { item = item.copy(title = it) }
    AdminField("Subtitle", item.subtitle) { item = item.copy(subtitle = it) }
    AdminField("Image URL", item.imageUrl) { item = item.copy(imageUrl = it) }
    AdminField("Link URL", item.linkUrl) { item = item.copy(linkUrl = it) }
    AdminField("Sponsor", item.sponsorName) { item = item.copy(sponsorName = it) }
    // After saving, the form is reset and the draft URL cleared, so the next banner starts empty.
    Button(onClick = { upsert(item); item = OzaraBannerItem(); viewModel.setBrowserDraftBannerUrl(null) }) { Text("Save banner") }
}

/**
 * Pricing tab: every field edits a local draft, and nothing is saved until the button is pressed.
 */
@Composable
private fun AdminPricing(viewModel: MobiChatViewModel) {
    val config by viewModel.pricingConfig.collectAsState()
    // Keyed on config: when the stored config changes, the draft is rebuilt from it and any
    // unsaved edits are lost.
    var draft by remember(config) { mutableStateOf(config) }
    val save = remember(viewModel) { AdminSavePricingConfig(viewModel) }
    AdminSwitch("Payments enabled", draft.paymentEnabled) { draft = draft.copy(paymentEnabled = it) }
    // freeDays is an Int, so it is widened for the field and narrowed back with toInt.
    AdminNumber("Free days", draft.freeDays.toLong()) { draft = draft.copy(freeDays = it.toInt()) }
    AdminNumber("UGX monthly", draft.priceUGXMonthly) { draft = draft.copy(priceUGXMonthly = it) }
    AdminNumber("UGX 3 months", draft.priceUGX3Months) { draft = draft.copy(priceUGX3Months = it) }
    AdminNumber("UGX yearly", draft.priceUGXYearly) { draft = draft.copy(priceUGXYearly = it) }
    AdminNumber("USD monthly", draft.priceUSDMonthly) { draft = draft.copy(priceUSDMonthly = it) }
    AdminNumber("USD 3 months", draft.priceUSD3Months) { draft = draft.copy(priceUSD3Months = it) }
    AdminNumber("USD yearly", draft.priceUSDYearly) { draft = draft.copy(priceUSDYearly = it) }
    AdminNumber("Business UGX monthly", draft.priceBusinessUGXMonthly) { draft = draft.copy(priceBusinessUGXMonthly = it) }
    AdminNumber("Lifetime UGX", draft.priceLifetimeUGX) { draft = draft.copy(priceLifetimeUGX = it) }
    AdminNumber("Lifetime USD", draft.priceLifetimeUSD) { draft = draft.copy(priceLifetimeUSD = it) }
    AdminField("WhatsApp number", draft.whatsappNumber) { draft = draft.copy(whatsappNumber = it) }
    AdminField("Mobile money number", draft.momoNumber) { draft = draft.copy(momoNumber = it) }
    // Saves the whole draft in one call.
    Button(onClick = { save(draft) }) { Text("Save pricing") }
}

/**
 * Updates tab: shows the current update and lets the admin publish, test or remove one.
 */
@Composable
private fun AdminUpdates(viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    val current by viewModel.appUpdateConfig.collectAsState()
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var mandatory by remember { mutableStateOf(false) }
    val publish = remember(viewModel) { AdminPublishDriveUpdate(viewModel) }
    val test = remember(viewModel) { AdminTestDriveUpdate(viewModel) }
    val remove = remember(viewModel) { AdminRemoveDriveUpdate(viewModel) }
    // Shows the version only while the stored update is active. The URL is shown even when it is
    // not.
    AdminCard(
        current?.takeIf { it.active }?.let { "Published: v${it.latestVersion} (${it.latestVersionCode})" } ?: "No update published",
        current?.updateUrl.orEmpty(),
    )
    AdminField("Version code", code) { code = it }
    AdminField("Version name", name) { name = it }
    AdminField("Drive APK link", url) { url = it }
    AdminField("What's new (one line each)", notes) { notes = it }
    AdminSwitch("Mandatory update", mandatory) { mandatory = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A version code that does not parse is sent as 0. Publish and Test take the same
        // arguments.
        Button(onClick = { publish(code.toLongOrNull() ?: 0L, name, url, notes, mandatory) }) { Text("Publish") }
        OutlinedButton(onClick = { test(code.toLongOrNull() ?: 0L, name, url, notes, mandatory) }) { Text("Test") }
        OutlinedButton(onClick = {
            pendingConfirm.value = AdminPendingConfirmation("Remove update?", "Users will no longer be asked to update.", "Remove", isDestructive = true, onConfirm = remove)
        }) { Text("Remove") }
    }
}

/**
 * Notify tab: sends a notification to everyone, to one country or to one user.
 */
@Composable
private fun AdminNotify(viewModel: MobiChatViewModel) {
    // Scope is one of three fixed strings chosen through the chips.
    var scope by remember { mutableStateOf("ALL") }
    var country by remember { mutableStateOf("") }
    var uid by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    AdminHeader("Targeted notification (ALL also posts an announcement)")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("ALL", "COUNTRY", "USER").forEach { FilterChip(selected = scope == it, onClick = { scope = it }, label = { Text(it) }) }
    }
    // Only the field for the current scope is shown, but both country and uid are always sent
    // trimmed. A country typed before switching to USER is therefore still sent.
    if (scope == "COUNTRY") AdminField("Country code", country) { country = it }
    if (scope == "USER") AdminField("User id", uid) { uid = it }
    AdminField("Title", title) { title = it }
    AdminField("Message", body) { body = it }
    // Title and body are cleared after sending; country and user id are kept.
    Button(onClick = { viewModel.adminSendTargetedNotification(scope, country.trim(), uid.trim(), title, body); title = ""; body = "" }) { Text("Send") }
}

/**
 * Maintenance tab: shows the service state and lets the admin switch maintenance on or off.
 */
@Composable
private fun AdminMaintenance(viewModel: MobiChatViewModel, pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    val config by viewModel.maintenanceConfig.collectAsState()
    var message by remember { mutableStateOf("") }
    var minutes by remember { mutableStateOf("60") }
    var allowExtend by remember { mutableStateOf(false) }
    // Shows the stored state and message, not what the form currently holds.
    AdminCard(if (config.isOffline) "Service OFFLINE" else "Service ONLINE", config.message)
    AdminField("Message", message) { message = it }
    AdminField("Minutes (0 = until switched on)", minutes) { minutes = it }
    AdminSwitch("Users may extend", allowExtend) { allowExtend = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            pendingConfirm.value = AdminPendingConfirmation("Take the service offline?", "Every user sees the maintenance notice.", "Go offline", isDestructive = true) {
                // Minutes that do not parse become 0, which the field label describes as staying
                // offline until switched back on.
                viewModel.adminToggleMaintenance(true, message, minutes.toIntOrNull() ?: 0, allowExtend)
            }
        }) { Text("Take offline") }
        // Bringing the service online runs with no confirmation and always sends 0 minutes.
        OutlinedButton(onClick = { viewModel.adminToggleMaintenance(false, message, 0, allowExtend) }) { Text("Bring online") }
    }
}

/**
 * Cinema tab: the watermark switch, the applications waiting for review, and the open reports.
 */
@Composable
private fun AdminCinema(viewModel: MobiChatViewModel) {
    val applications by viewModel.adminCinemaApplications.collectAsState()
    val reports by viewModel.adminCinemaReports.collectAsState()
    val watermark by viewModel.globalWatermarkEnabled.collectAsState()
    // Tied to this composable, so a write still running is cancelled if the tab leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The switch writes through the repository directly, not through a view model method.
    AdminSwitch("Watermark cinema movies", watermark) { scope.launch { viewModel.cinemaRepository.setGlobalWatermarkEnabled(it) } }
    AdminHeader("Cinema applications (${applications.size})")
    applications.forEach { app ->
        var reason by remember(app.id) { mutableStateOf("") }
        AdminCard(
            "${app.groupName} • ${app.status}",
            "${app.applicantName} • ${app.phoneNumber} • ${app.movieTypes.joinToString()}\nMTN ${app.mtnMerchantCode} • Airtel ${app.airtelMerchantCode} • ${app.merchantName}",
        ) {
            // Only pending applications show a reason field and the review buttons.
            if (app.status == "PENDING") {
                AdminField("Reason (for a rejection)", reason) { reason = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { viewModel.adminReviewCinemaApplication(app, true) }) { Text("Approve") }
                    // The reason is sent only with a rejection; approval omits it.
                    OutlinedButton(onClick = { viewModel.adminReviewCinemaApplication(app, false, reason) }) { Text("Reject") }
                }
            }
        }
    }
    AdminHeader("Cinema reports (${reports.size})")
    reports.forEach { r ->
        AdminCard("${r.groupName} • ${r.reason} • ${r.status}", "${r.reporterName}: ${r.details}") {
            // Only open reports offer Resolve, which sends the fixed status RESOLVED.
            if (r.status == "OPEN") TextButton(onClick = { viewModel.adminResolveCinemaReport(r.id, "RESOLVED") }) { Text("Resolve") }
        }
    }
}

// ── Small pieces ──

@Composable
private fun AdminHeader(text: String) {
    // Section title in the theme's primary color, with top padding to separate it from the section
    // above.
    Text(text, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Title, an optional detail line, then any action content. The actions get ColumnScope, so they
 * stack under the text.
 */
@Composable
private fun AdminCard(title: String, detail: String, actions: @Composable ColumnScope.() -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            // A blank detail is left out rather than drawn as an empty line.
            if (detail.isNotBlank()) Text(detail, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            actions()
        }
    }
}

/**
 * A full-width single-line field. Every edit is sent to onChange, and the caller stores it.
 */
@Composable
private fun AdminField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun AdminNumber(label: String, value: Long, onChange: (Long) -> Unit) {
    // Non-digits are dropped before parsing, so "1,500" becomes 1500. Empty text or a value too
    // big for a Long parses to null, onChange is not called, and the field shows the old value
    // again.
    AdminField(label, value.toString()) { text -> text.filter(Char::isDigit).toLongOrNull()?.let(onChange) }
}

@Composable
private fun AdminSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Label on the left taking the free width, switch at the end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
