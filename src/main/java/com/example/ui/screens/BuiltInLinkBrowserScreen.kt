/*
 * The built-in link browser: an address bar over a WebView (Browser tab; the page can be drafted
 * as the cinema's movie link or the admin's banner image), the saved links by category (Saved tab:
 * open, copy, add to Live TV, use as chat wallpaper, delete) and the media
 * links that the page's script reports through the OzaraBridge (Media tab: open or save).
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.AdminAddTvChannelFunction
import com.example.ApplyBrowserLinkAsWallpaperFunction
import com.example.RemoveBrowserLinkFunction
import com.example.SaveBrowserLinkFunction
import com.example.data.LocalLinkBrowserStore
import com.example.data.LocalLinkCategory
import com.example.data.TvCategory
import com.example.ui.MobiChatViewModel
import kotlinx.coroutines.launch

/**
 * Holds all browser state in remembered holders that last as long as this screen. The WebView's
 * clients write the page URL, loading flags, progress and title back into those holders. The
 * toolbar and tabs read them, and every navigation goes through navigateToInputUrl.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun BuiltInLinkBrowserScreen(viewModel: MobiChatViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val savedLinks by viewModel.localSavedLinks.collectAsState()
    // Used only to seed the two remembered fields below. They have no key, so a later emission of
    // browserLastUrl does not move the page or the address bar.
    val startUrl = viewModel.browserLastUrl.collectAsState().value
    val urlInput = remember { mutableStateOf(startUrl) }
    val currentUrl = remember { mutableStateOf(startUrl) }
    val selectedTab = remember { mutableIntStateOf(0) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val canGoBack = remember { mutableStateOf(false) }
    val canGoForward = remember { mutableStateOf(false) }
    val loadProgress = remember { mutableIntStateOf(0) }
    val pageTitle = remember { mutableStateOf("") }
    // Replaced from the OzaraBridge callback; it drives the Media tab and its count in the tab
    // label.
    val detectedMediaLinks = remember { mutableStateOf<List<String>>(emptyList()) }
    // These three holders are handed to the Saved tab rows and read by the Add to Live TV dialog
    // at the end. They belong to the screen, so typed values remain after the dialog closes.
    val tvChannelUrl = remember { mutableStateOf("") }
    val tvChannelName = remember { mutableStateOf("") }
    val showAddTvDialog = remember { mutableStateOf(false) }
    // Filters only the Saved tab; ALL shows every saved link.
    var category by remember { mutableStateOf(LocalLinkCategory.ALL) }
    val showMessage: (String) -> Unit = viewModel::showFeedback
    val saveLink = SaveBrowserLinkFunction(viewModel)
    // Every navigation goes through navigateToInputUrl, so the address bar, current URL, selected
    // tab and stored last URL change together.
    val open: (String) -> Unit = { navigateToInputUrl(context, urlInput, currentUrl, selectedTab, webViewRef, it) }

    // With a Unit key this runs once for the screen's lifetime. StopWebViewOnDispose returns the
    // dispose result that receives the reference holder, so it can reach only the view that is
    // referenced at that moment.
    DisposableEffect(Unit) { StopWebViewOnDispose(this, webViewRef) }
    // Back steps through page history only while the Browser tab shows a page with history.
    // Otherwise the press is left to the next back handler.
    BackHandler(enabled = selectedTab.intValue == 0 && canGoBack.value) { webViewRef.value?.goBack() }

    // Falls back to "Link Browser" while the page title is blank, for example before the first
    // page reports one.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(pageTitle.value.ifBlank { "Link Browser" }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Typing changes only urlInput; nothing loads until Go is pressed on the keyboard
                // or on the button.
                OutlinedTextField(
                    value = urlInput.value,
                    onValueChange = { urlInput.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("Search or type a link") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { open(urlInput.value) })
                )
                TextButton(onClick = { open(urlInput.value) }) { Text("Go") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // These three calls are null-safe. Off the Browser tab, onRelease has cleared
                // webViewRef, so they do nothing.
                IconButton(enabled = canGoBack.value, onClick = { webViewRef.value?.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Page back") }
                IconButton(enabled = canGoForward.value, onClick = { webViewRef.value?.goForward() }) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "Page forward") }
                IconButton(onClick = { webViewRef.value?.reload() }) { Icon(Icons.Default.Refresh, "Reload") }
                // Saves currentUrl, the page the client last reported, not whatever text is in the
                // address bar.
                IconButton(onClick = {
                    saveLink(currentUrl.value, pageTitle.value, null)
                    showMessage("Link saved")
                }) { Icon(Icons.Default.BookmarkAdd, "Save link") }
                // Only stores a draft in the view model and leaves the page as it is. The banner
                // button below works the same way.
                IconButton(onClick = {
                    viewModel.setBrowserDraftDriveUrl(currentUrl.value)
                    showMessage("Movie link drafted for the cinema")
                }) { Icon(Icons.Default.Movie, "Use as movie link") }
                IconButton(onClick = {
                    viewModel.setBrowserDraftBannerUrl(currentUrl.value)
                    showMessage("Banner image drafted")
                }) { Icon(Icons.Default.Image, "Use as banner image") }
            }
            // Progress arrives as 0 to 100 and is scaled to 0 to 1, so 45 draws as 0.45 of the
            // width.
            if (isLoading.value) LinearProgressIndicator(progress = { loadProgress.intValue / 100f }, modifier = Modifier.fillMaxWidth())
            TabRow(selectedTabIndex = selectedTab.intValue) {
                // The tab index is the position in this list: 0 Browser, 1 Saved, anything else
                // Media, matching the when below.
                listOf("Browser", "Saved (${savedLinks.size})", "Media (${detectedMediaLinks.value.size})").forEachIndexed { i, label ->
                    Tab(selected = selectedTab.intValue == i, onClick = { selectedTab.intValue = i }, text = { Text(label) })
                }
            }
            when (selectedTab.intValue) {
                // The factory runs each time the Browser tab is entered, so each visit gets a new
                // WebView with empty history. It opens currentUrl, which keeps the last page
                // across tab switches.
                0 -> AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // JavaScript is required both for the page scripts and for the
                            // OzaraBridge interface.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // Android calls JavaScript interface methods on a WebView background
                            // thread. Launching in the composition scope moves the store of found
                            // links onto that scope.
                            addJavascriptInterface(OzaraBrowserJsBridge { found -> scope.launch { storeDetectedMediaLinks(found, detectedMediaLinks) } }, "OzaraBridge")
                            // The client receives the same holders the toolbar reads, so URL
                            // changes, loading state and history flags flow back into the UI.
                            webViewClient = BuiltInLinkBrowserWebViewClient(currentUrl, urlInput, isLoading, canGoBack, canGoForward, ctx)
                            webChromeClient = BuiltInLinkBrowserChromeClient(loadProgress, isLoading, pageTitle)
                            loadUrl(currentUrl.value)
                            // The reference is stored so the toolbar buttons and
                            // navigateToInputUrl can reach the live view.
                            webViewRef.value = this
                        }
                    },
                    // Leaving the Browser tab drops this view; it is stopped and destroyed here,
                    // because the screen's dispose can reach only the referenced view.
                    onRelease = { if (webViewRef.value === it) webViewRef.value = null; it.stopLoading(); it.destroy() },
                    modifier = Modifier.fillMaxSize()
                )
                1 -> {
                    // Example: with category set to a specific value, only links with that
                    // category remain. With ALL, the list is unfiltered.
                    val shown = savedLinks.filter { category == LocalLinkCategory.ALL || it.category == category }
                    FlowRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        LocalLinkCategory.entries.forEach { c ->
                            FilterChip(selected = c == category, onClick = { category = c }, label = { Text(c.label) })
                        }
                    }
                    // The category chips above stay visible, so a filter that leaves nothing can
                    // still be changed.
                    if (shown.isEmpty()) Text("No saved links", Modifier.padding(16.dp))
                    // Takes the same holders that navigateToInputUrl needs, plus the three TV
                    // dialog holders, so its rows can open links in the Browser tab and fill and
                    // show the dialog. Delete wraps the remove function in DeleteSavedLinkAction
                    // and invokes it immediately.
                    val item = BuiltInLinkBrowserItemContent(
                        shown,
                        { link -> DeleteSavedLinkAction(RemoveBrowserLinkFunction(viewModel), link)() },
                        context, showMessage, ApplyBrowserLinkAsWallpaperFunction(viewModel), onBack,
                        urlInput, currentUrl, selectedTab, webViewRef, tvChannelUrl, tvChannelName, showAddTvDialog
                    )
                    LazyColumn(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Rows are keyed by link id so they keep their identity when the filter
                        // changes. LazyColumn rejects duplicate keys, so ids must be unique.
                        items(shown.size, key = { shown[it].id }) { item(this, it) }
                    }
                }
                else -> LazyColumn(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (detectedMediaLinks.value.isEmpty()) item { Text("No media found on this page yet", Modifier.padding(8.dp)) }
                    // These rows have no key, so they are identified by position in the list.
                    items(detectedMediaLinks.value.size) { i ->
                        val url = detectedMediaLinks.value[i]
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(url, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Opening a media link switches back to the Browser tab through
                            // navigateToInputUrl.
                            TextButton(onClick = { open(url) }) { Text("Open") }
                            // Saved with an empty title and a null third argument, unlike the
                            // toolbar save, which passes the page title.
                            TextButton(onClick = {
                                saveLink(url, "", null)
                                showMessage("Link saved")
                            }) { Text("Save") }
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold, so it appears over whichever tab is selected.
    if (showAddTvDialog.value) {
        // Remembered inside the if, so it is dropped when the dialog closes and resets to
        // ENTERTAINMENT on the next open.
        var tvCategory by remember { mutableStateOf(TvCategory.ENTERTAINMENT) }
        AlertDialog(
            onDismissRequest = { showAddTvDialog.value = false },
            title = { Text("Add to Live TV") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(tvChannelName.value, { tvChannelName.value = it }, label = { Text("Channel name") }, singleLine = true)
                    OutlinedTextField(tvChannelUrl.value, { tvChannelUrl.value = it }, label = { Text("Stream link") }, singleLine = true)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // ALL is left out of the choices, so a new channel always gets a specific
                        // category.
                        TvCategory.entries.filter { it != TvCategory.ALL }.forEach { c ->
                            FilterChip(selected = c == tvCategory, onClick = { tvCategory = c }, label = { Text(c.label) })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    AdminAddTvChannelFunction(viewModel)(tvChannelName.value, tvChannelUrl.value, "", tvCategory)
                    showAddTvDialog.value = false
                }) { Text("Add channel") }
            },
            dismissButton = { TextButton(onClick = { showAddTvDialog.value = false }) { Text("Cancel") } }
        )
    }
}

/** Opens [url] (a link, or words to search for) in the Browser tab and remembers it as the last page. */
internal fun navigateToInputUrl(
    context: Context,
    urlInput: MutableState<String>,
    currentUrl: MutableState<String>,
    selectedTab: MutableIntState,
    webViewRef: MutableState<WebView?>,
    url: String
) {
    // Normalization decides whether the input is a link or a search. A blank result stops here and
    // leaves all state unchanged.
    val clean = LocalLinkBrowserStore.normalizeUrl(url)
    if (clean.isBlank()) return
    urlInput.value = clean
    currentUrl.value = clean
    // Switching to tab 0 matters when no view exists yet. The factory then builds one and loads
    // the currentUrl just set, because webViewRef is still null and the loadUrl below is skipped.
    selectedTab.intValue = 0
    LocalLinkBrowserStore.setLastVisitedUrl(context, clean)
    webViewRef.value?.loadUrl(clean)
}

/**
 * The system clipboard service may be absent; the copy is then skipped, but the message is still
 * shown.
 */
internal fun copyToClipboard(context: Context, onShowMessage: (String) -> Unit, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("link", text))
    onShowMessage("Link copied")
}
