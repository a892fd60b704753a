/*
 * The app's shell: the one activity, in the app's theme. Notification taps reopen it (singleTop).
 * It restores the session (Firebase's user, else a silent Google sign-in) and offers Google sign-in;
 * signed in, it creates the user's view model and shows one route of OzaraRoute at a time. Each
 * screen adds its branch to the route host (OzaraShell); routes carry no arguments, the view model
 * or the shell's state says what to show.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.AppPreferences
import com.example.data.CinemaRepository
import com.example.data.CountryCatalog
import com.example.data.FeaturePreferencesStore
import com.example.data.MobiChatRepository
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.data.UserSessionStore
import com.example.data.signOutUser
import com.example.data.stringsFor
import com.example.notifications.MobiNotificationHelper
import com.example.service.MobiKeepAliveService
import com.example.storage.AppUpdateManager
import com.example.ui.MobiChatViewModel
import com.example.ui.components.BackgroundNotificationsPrompt
import com.example.ui.components.OzaraAppUpdateDialog
import com.example.ui.components.OzaraTopBannerCarousel
import com.example.ui.screens.ActiveCallScreen
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.CallsScreen
import com.example.ui.screens.StatusComposerScreen
import com.example.ui.screens.StatusTabScreen
import com.example.ui.screens.StatusViewerScreen
import com.example.ui.screens.BuiltInLinkBrowserScreen
import com.example.ui.screens.ChatRoomScreen
import com.example.ui.screens.CinemaScreen
import com.example.ui.screens.CommunitiesChannelsScreen
import com.example.ui.screens.GroupInfoScreen
import com.example.ui.screens.HomeChatsScreen
import com.example.ui.screens.LiveTvScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.OzaraAdminDashboardScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.VaultScreen
import com.example.ui.screens.GroupsTabScreen
import com.example.ui.screens.UniversalChatScreen
import com.example.ui.theme.MobiChatTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Only the routes from MAIN_TABS through LINK_BROWSER have branches in OzaraShell's route switch.
 * SPLASH and AUTH are used just before sign-in, through entryRoute in SignInStart; if the shell's
 * route ever held one of them, the switch would fall to its else branch and show an empty box.
 */
enum class OzaraRoute {
    SPLASH, AUTH, ONBOARDING, MAIN_TABS, CHAT_ROOM, GROUP_INFO, STATUS_VIEWER, STATUS_COMPOSER,
    SETTINGS, VAULT, LINK_BROWSER, ADMIN, LIVE_TV, CINEMA, UNIVERSAL_CHAT, COMMUNITIES
}

/** Shows [target], remembering the route it leaves for back. */
fun navigateTo(activeRoute: MutableState<OzaraRoute>, previousRoute: MutableState<OzaraRoute>, target: OzaraRoute) {
    // Going to the route already on screen changes nothing, so previousRoute is not overwritten
    // with the screen itself. If it were, back from SETTINGS would lead to SETTINGS.
    if (activeRoute.value == target) return
    // The route being left must be recorded before activeRoute changes. Only this one route is
    // kept, so the history is a single step deep.
    previousRoute.value = activeRoute.value
    activeRoute.value = target
}

/**
 * Hosts the whole app in Compose. The session flow picks between the sign-in start and the shell.
 * The shell draws one OzaraRoute at a time from two remembered route states, with the access gate
 * and the app lock able to stand in its place. Notification intents reach the shell through
 * openIntent.
 */
class MainActivity : ComponentActivity() {
    /** The last intent that opened the app (a notification tap carries extras). */
    private val openIntent = mutableStateOf<Intent?>(null)

    /** Per user, the manual update trigger that the update dialog last answered with Later. */
    private val manualUpdateSeen = mutableStateMapOf<String, Int>()

    /**
     * Runs on every creation of the activity. The composition set here reacts to the session flow,
     * so signing in or out swaps the whole tree without starting a new activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores the launching intent so that a cold start from a notification tap is handled by
        // the shell's intent effect, just like a tap that arrives later through onNewIntent.
        openIntent.value = intent
        setContent {
            // A null session means no one is signed in, and the sign-in start is shown.
            val session by UserSessionStore.session.collectAsState()
            // The Unit key makes this run once while setContent's composition lives. The automatic
            // sign-in is tried only when no current session is found; if it succeeds, the session
            // flow emits and the branch below switches.
            LaunchedEffect(Unit) {
                if (UserSessionStore.currentSession(this@MainActivity) == null) {
                    UserSessionStore.attemptAutoSignIn(this@MainActivity)
                }
            }
            // Copying the delegated value into a plain local lets Kotlin smart-cast it to non-null
            // in the else branch.
            val signedIn = session
            if (signedIn == null) {
                MobiChatTheme { Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { SignInStart() } }
            } else {
                // The view model is keyed by uid. After a sign-out and a sign-in as another user,
                // a separate instance is created for that user instead of the first user's store
                // being reused.
                val viewModel = viewModel<MobiChatViewModel>(key = signedIn.uid, factory = chatViewModelFactory(signedIn.uid))
                val theme by viewModel.localThemeConfig.collectAsState()
                // The signed-in theme follows the user's view model settings, whereas the sign-in
                // start uses MobiChatTheme's defaults.
                MobiChatTheme(theme.darkMode, theme.accentColor, theme.fontStyle) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // The session's displayName is passed on as the fallback name while the
                        // public profile has not loaded.
                        OzaraShell(viewModel, signedIn.displayName)
                    }
                }
            }
        }
    }

    /**
     * A singleTop activity that is already running gets later notification taps here rather than
     * in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent. Updating openIntent then restarts
        // the shell's intent effect with it.
        setIntent(intent)
        openIntent.value = intent
    }

    /** The signed-in user's view model, on the app's repository, preferences and stores. */
    fun chatViewModelFactory(uid: String): ViewModelProvider.Factory = viewModelFactory {
        // Each time the factory creates the view model, it builds new repository, preference and
        // cinema instances on the application context. These outlive the activity, as a view model
        // can.
        initializer {
            MobiChatViewModel(
                MobiChatRepository(applicationContext),
                AppPreferences(applicationContext),
                applicationContext,
                uid,
                CinemaRepository(applicationContext),
                FeaturePreferencesStore.getInstance(applicationContext)
            )
        }
    }

    /** Before sign-in: the splash (once per start), then the sign-in screen. */
    private val entryRoute = mutableStateOf(OzaraRoute.SPLASH)

    /**
     * Shows the splash, then the sign-in screen. The shell is not reached from here; it appears
     * only when the session flow reports a user.
     */
    @Composable
    private fun SignInStart() {
        // remember keeps a single flow across recompositions. Until the preferences emit, theme is
        // null, so SplashScreen gets a null video path.
        val theme by remember { AppPreferences(applicationContext).themeConfigFlow }.collectAsState(null)
        // entryRoute is a field of the activity, not composition state. After the splash has
        // finished once, signing out later within the same activity instance goes straight to the
        // sign-in screen.
        when (entryRoute.value) {
            // When the splash completes, the callback moves on to AUTH.
            OzaraRoute.SPLASH -> SplashScreen(theme?.customSplashVideoPath) { entryRoute.value = OzaraRoute.AUTH }
            else -> AuthScreen(onSignedIn = {})
        }
    }

    /**
     * The route host, with the app-wide dialogs, feedback, notification taps and lifecycle; in its
     * place the access gate (for a plain user) or the app lock's PIN prompt while either holds.
     */
    @Composable
    private fun OzaraShell(viewModel: MobiChatViewModel, displayName: String) {
        // Both route states are remembered in the shell. When the shell leaves composition, for
        // example on sign-out, and returns, both start again at MAIN_TABS.
        val activeRoute = remember { mutableStateOf(OzaraRoute.MAIN_TABS) }
        val previousRoute = remember { mutableStateOf(OzaraRoute.MAIN_TABS) }
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        val profileState by viewModel.myPublicProfile.collectAsState()
        val myProfile = (profileState as? UiState.Success)?.data
            ?: UserPublic(id = viewModel.currentUserId, userId = viewModel.currentUserId, displayName = displayName)
        val theme by viewModel.localThemeConfig.collectAsState()
        val directoryUsers by viewModel.directoryUsers.collectAsState()
        val chatsState by viewModel.chatsState.collectAsState()
        // The user counts as admin if either of the two admin flows is true. isAdmin only removes
        // the access gate; the app lock still applies to an admin.
        val isAdmin = viewModel.isBossAdmin.collectAsState().value || viewModel.isAdminDoc.collectAsState().value
        // The admin's controls that a plain user's access rests on; the private profile's phone gives the country.
        val controls = listOf(viewModel.maintenanceConfig, viewModel.countryControl, viewModel.userExpiryMap, viewModel.userCountryMap,
            viewModel.localExtendUntilMs, viewModel.myPrivateProfile).map { it.collectAsState().value }
        // The producer restarts whenever the view model or any collected control value changes, so
        // a new admin setting takes effect at once. The 15-second loop also rechecks time-based
        // limits with nothing changed. For example, if maintenance ends at 10:00:05 and the last
        // check was at 10:00:00, the gate lifts at the 10:00:15 check. The initial value is
        // computed synchronously, so the very first frame is already gated.
        val gate by produceState(accessGate(viewModel, System.currentTimeMillis()), viewModel, controls) {
            while (true) { value = accessGate(viewModel, System.currentTimeMillis()); delay(15_000) }
        }
        // The app lock's PIN hash while the lock is on ("" when off), null until the preferences are read.
        val lockPinHash by remember(viewModel) {
            // When the lock is off, "" is emitted whatever hash is stored, so a leftover hash
            // never locks the app.
            combine(viewModel.appPreferences.themeConfigFlow, viewModel.appPreferences.appLockPinHashFlow) { t, hash -> if (t.appLockEnabled) hash else "" }
        }.collectAsState(null)
        // unlocked starts false. While lockPinHash is still null, the check further down draws
        // nothing at all instead of briefly showing the app.
        var unlocked by remember { mutableStateOf(false) }
        // With the lock off, unlocked is set at once. If the lock is turned on while the app runs,
        // unlocked stays true until the next ON_STOP recomputes it.
        LaunchedEffect(lockPinHash) { if (lockPinHash == "") unlocked = true }
        // The author whose statuses a tap on a status notification opens (STATUS_VIEWER).
        var statusAuthorId by remember { mutableStateOf<String?>(null) }
        // The watch party that a tap on its row on the Chats tab opens in Live TV (none from the drawer).
        var watchPartyId by remember { mutableStateOf<String?>(null) }
        // The view model's active chat is open: back from it leads to the tabs.
        val openActiveChat = { navigateTo(activeRoute, previousRoute, OzaraRoute.CHAT_ROOM); previousRoute.value = OzaraRoute.MAIN_TABS }
        // The chat must be selected in the view model before CHAT_ROOM is shown, because the chat
        // room reads the active chat from the view model.
        val openChat: (String) -> Unit = { chatId ->
            viewModel.selectChat(chatId)
            openActiveChat()
        }
        // Back returns to the recorded route, then resets the record to MAIN_TABS. For example,
        // going LIVE_TV to LINK_BROWSER records LIVE_TV; the first back shows LIVE_TV and records
        // MAIN_TABS, and the second back shows the tabs.
        val back: () -> Unit = {
            navigateTo(activeRoute, previousRoute, previousRoute.value)
            previousRoute.value = OzaraRoute.MAIN_TABS
        }
        // On the tabs this handler is disabled, so system back goes to the platform's default
        // handling.
        BackHandler(enabled = activeRoute.value != OzaraRoute.MAIN_TABS, onBack = back)
        // This handler is composed after the route handler, so it takes precedence while the
        // drawer is open.
        BackHandler(enabled = drawerState.isOpen) { scope.launch { closeShellDrawer(drawerState) } }
        // Once the user's profile stands: the first start's welcome, and the directory given this device's key.
        val standingProfile = (profileState as? UiState.Success)?.data
        // Keyed on the userId rather than the whole profile, so later profile edits do not rerun
        // the welcome and key sync.
        LaunchedEffect(standingProfile?.userId) {
            // Nothing runs while the profile is loading, failed or absent; the effect reruns once
            // a profile with an id arrives.
            standingProfile?.let { viewModel.triggerWelcomeNotificationIfNeeded(it); viewModel.syncIdentityKeyIfNeeded(it) }
        }
        // Offline first (presence needs the signed-in user), then the keep-alive service and the user's notifications go.
        val signOut = {
            signOutUser(this@MainActivity, scope, onBeforeSignOut = {
                viewModel.repository.updatePresence(false, force = true)
                MobiKeepAliveService.stopOnSignOut(this@MainActivity)
                MobiNotificationHelper.clearAllDeliveredNotifications(this@MainActivity)
            })
        }
        // A new account (no profile yet) fills the onboarding profile first.
        LaunchedEffect(profileState, activeRoute.value) {
            // A successful load with null data means the account has no profile yet. The effect is
            // also keyed on activeRoute, so if anything, such as a notification tap, moves away
            // from onboarding before the profile exists, the user is sent back.
            if (profileState is UiState.Success && (profileState as UiState.Success).data == null) {
                // navigateTo does nothing when already on ONBOARDING, so reruns keep the
                // previousRoute that was first recorded.
                navigateTo(activeRoute, previousRoute, OzaraRoute.ONBOARDING)
            }
        }

        // The intent is read from activity state, so a new intent from onNewIntent recomposes the
        // shell and restarts the effect below.
        val tap = openIntent.value
        LaunchedEffect(tap) {
            // Clearing the intent below restarts this effect with null, and that run stops here.
            if (tap == null) return@LaunchedEffect
            // The intent is cleared first so the same tap is not handled again. The block has no
            // suspension points, so it runs to the end before the key change can cancel it.
            openIntent.value = null
            // Each extra is checked in turn, and a later one wins. For example, a chat id plus a
            // status id ends on STATUS_VIEWER, with CHAT_ROOM as the back target.
            tap.getStringExtra(MobiNotificationHelper.EXTRA_OPEN_CHAT_ID)?.let(openChat)
            if (tap.getBooleanExtra(MobiNotificationHelper.EXTRA_OPEN_REQUESTS, false)) {
                navigateTo(activeRoute, previousRoute, OzaraRoute.MAIN_TABS)
                // Index 0 is the Chats tab in MainTabs.
                viewModel.setLastSelectedTab(0)
            }
            // If the chat id extra was also set, CHAT_ROOM becomes the back target from CINEMA.
            if (tap.getBooleanExtra(MobiNotificationHelper.EXTRA_OPEN_CINEMA_REQUESTS, false)) navigateTo(activeRoute, previousRoute, OzaraRoute.CINEMA)
            tap.getStringExtra(MobiNotificationHelper.EXTRA_OPEN_STATUS_ID)?.let {
                // The author is set before navigating, so the viewer's first composition already
                // has the id.
                statusAuthorId = it
                navigateTo(activeRoute, previousRoute, OzaraRoute.STATUS_VIEWER)
            }
        }

        // The effect is keyed on the lifecycle owner, so a new observer is registered only if the
        // owner changes.
        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(lifecycleOwner) {
            // The lambda reads lockPinHash and writes unlocked through their state delegates. It
            // therefore sees the values current when the event fires, not those at registration.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                    // ON_START means the UI became visible, and ON_STOP means it went to the
                    // background.
                    val foreground = event == Lifecycle.Event.ON_START
                    // Ghost mode keeps the user offline: an unforced offline call sends nothing.
                    viewModel.setPresence(foreground && !viewModel.featureState.value.ghostMode, force = !foreground)
                    // On stop, the app relocks when a PIN lock is on. unlocked stays true only
                    // when the lock is off ("").
                    if (!foreground) unlocked = lockPinHash == ""
                    // The keep-alive service is told each foreground change; what it does with it
                    // is up to MobiKeepAliveService.
                    MobiKeepAliveService.onUiForegroundChanged(this@MainActivity, foreground)
                }
            }
            // Observers added here get the lifecycle's current state replayed, so an already
            // started owner delivers ON_START at once.
            lifecycleOwner.lifecycle.addObserver(observer)
            // The DisposableEffectResult returned here is what runs when the owner changes or the
            // shell leaves composition.
            OzaraShellDisposable(lifecycleOwner, observer)
        }

        val feedback by viewModel.feedbackMessage.collectAsState()
        LaunchedEffect(feedback) {
            feedback?.let {
                // The toast uses the activity as its context.
                Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show()
                // Cleared once the toast has gone, so the same message can show again.
                delay(2_000)
                viewModel.clearFeedback()
            }
        }

        // A plain user is kept out while the admin's controls say so; the admin never is.
        gate?.takeIf { !isAdmin }?.let { (message, canExtend) ->
            AccessGate(message, if (canExtend) viewModel::grantLocalTemporaryExtension else null)
            // The early return skips the routes, the call screen and the app dialogs, so nothing
            // but the gate is drawn.
            return
        }
        // This condition also holds while lockPinHash is null, and then nothing is drawn until the
        // preferences are read.
        if (lockPinHash != "" && !unlocked) {
            // Unlocking lasts until the next ON_STOP, which recomputes unlocked.
            lockPinHash?.let { AppLockPrompt(it) { unlocked = true } }
            return
        }

        when (activeRoute.value) {
            // Only the tabs sit inside the drawer, so it cannot be opened from any other route.
            OzaraRoute.MAIN_TABS -> ModalNavigationDrawer(
                drawerState = drawerState,
                drawerContent = {
                    ModalDrawerSheet {
                        // The header shows the loaded profile's name, or the session name while it
                        // is missing.
                        Text(myProfile.displayName, Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
                        // Each entry is a label paired with the route it opens, and the entries
                        // appear in this order.
                        listOf(
                            "Communities & Channels" to OzaraRoute.COMMUNITIES,
                            "Universal Chat" to OzaraRoute.UNIVERSAL_CHAT,
                            "Live TV" to OzaraRoute.LIVE_TV,
                            "Cinema" to OzaraRoute.CINEMA,
                            "Link Browser" to OzaraRoute.LINK_BROWSER,
                            "Vault" to OzaraRoute.VAULT,
                            "Settings" to OzaraRoute.SETTINGS,
                        ).forEach { (label, route) ->
                            NavigationDrawerItem(label = { Text(label) }, selected = false, onClick = {
                                watchPartyId = null
                                navigateTo(activeRoute, previousRoute, route)
                                scope.launch { closeShellDrawer(drawerState) }
                            })
                        }
                        // The Administration entry is composed only for an admin, checked on each
                        // recomposition.
                        if (isAdmin) {
                            NavigationDrawerItem(label = { Text("Administration") }, selected = false, onClick = {
                                navigateTo(activeRoute, previousRoute, OzaraRoute.ADMIN)
                                scope.launch { closeShellDrawer(drawerState) }
                            })
                        }
                        // Signing out does not navigate anywhere. The session flow turning null
                        // removes the whole shell.
                        NavigationDrawerItem(label = { Text("Sign Out") }, selected = false, onClick = {
                            signOut()
                            scope.launch { closeShellDrawer(drawerState) }
                        })
                    }
                },
            ) {
                // Tab taps on watch parties and statuses set their ids before navigating. Drawer
                // entries clear watchPartyId, so Live TV opened there starts with no party.
                MainTabs(viewModel, myProfile, isAdmin, onOpenDrawer = { scope.launch { openDrawer(drawerState) } },
                    onOpenChat = openChat, onNavigate = { navigateTo(activeRoute, previousRoute, it) },
                    onOpenStatusViewer = { statusAuthorId = it; navigateTo(activeRoute, previousRoute, OzaraRoute.STATUS_VIEWER) },
                    onOpenWatchParty = { watchPartyId = it; navigateTo(activeRoute, previousRoute, OzaraRoute.LIVE_TV) })
            }
            // Feature flags are collected only while this route is shown.
            OzaraRoute.COMMUNITIES -> {
                val featureState by viewModel.featureState.collectAsState()
                // myGroups keeps only chats whose chatType is "GROUP"; it is empty until the chats
                // state loads successfully.
                CommunitiesChannelsScreen(
                    myProfile = myProfile,
                    featureState = featureState,
                    myGroups = (chatsState as? UiState.Success)?.data.orEmpty().filter { it.chatType == "GROUP" },
                    directoryUsers = directoryUsers,
                    onCreateChannel = CreateChannelRef(viewModel),
                    onPostToChannel = PostToChannelRef(viewModel),
                    onToggleFollowChannel = ToggleFollowChannelRef(viewModel),
                    onCreateCommunity = CreateCommunityRef(viewModel),
                    onCreateBroadcastList = AddBroadcastListRef(viewModel),
                    onSendBroadcast = { listId, text -> viewModel.sendBroadcastMessage(listId, myProfile, text) },
                    onDeleteBroadcast = DeleteBroadcastListRef(viewModel),
                    onOpenGroupChat = openChat,
                    onDismiss = back,
                )
            }
            // Universal messages are collected only while this route is on screen.
            OzaraRoute.UNIVERSAL_CHAT -> {
                val messages by viewModel.universalMessages.collectAsState()
                val deleteMessage = DeleteUniversalMessageFunction(viewModel)
                // The send callback adds myProfile in front of the screen's arguments; the others
                // pass through unchanged.
                UniversalChatScreen(
                    myProfile = myProfile,
                    directoryUsers = directoryUsers,
                    messagesState = messages,
                    themeConfig = theme,
                    onSendUniversal = { type, text, bytes, sec, replyId, replyName, replyPreview ->
                        viewModel.sendUniversalMessage(myProfile, type, text, bytes, sec, replyId, replyName, replyPreview)
                    },
                    onDeleteUniversalMessage = { deleteMessage(it.id) },
                    onOpenDirectChat = { userId ->
                        directoryUsers.find { it.userId == userId }?.let { peer ->
                            viewModel.openDirectChat(peer) { navigateTo(activeRoute, previousRoute, OzaraRoute.CHAT_ROOM) }
                        }
                    },
                    onShowMessage = ShowFeedbackFunction(viewModel),
                    onBack = back,
                )
            }
            // When no status notification or tap has set an author, the viewer is given an empty
            // id.
            OzaraRoute.STATUS_VIEWER -> StatusViewerScreen(
                viewModel, statusAuthorId.orEmpty(), onBack = back,
                onOpenChat = openActiveChat,
                onToggleLikeStatus = ToggleLikeStatusRef(viewModel),
                onDeleteStatus = DeleteStatusRef(viewModel),
                onSaveStatusMedia = SaveStatusMediaRef(viewModel),
                onSaveStatusSong = SaveStatusSongToMyMusicRef(viewModel),
            )
            // Back from the composer goes to the recorded route, normally the tabs.
            OzaraRoute.STATUS_COMPOSER -> StatusComposerScreen(viewModel, onBack = back)
            // Onboarding is left only when the profile appears.
            OzaraRoute.ONBOARDING -> {
                OnboardingScreen(viewModel)
                // Once the profile has data, the effect built by NavigateToMainTabsAction runs on
                // the two route states. The Unit key runs it once while this branch stays
                // composed.
                if ((profileState as? UiState.Success)?.data != null) LaunchedEffect(Unit, NavigateToMainTabsAction(activeRoute, previousRoute))
            }
            // Group info records CHAT_ROOM as its back target, so back returns to the same chat.
            OzaraRoute.CHAT_ROOM -> ChatRoomScreen(viewModel, onBack = back, onOpenGroupInfo = { navigateTo(activeRoute, previousRoute, OzaraRoute.GROUP_INFO) })
            // Leaving the group jumps straight to the tabs, where back is not handled, so the
            // stale GROUP_INFO record is harmless until the next navigation replaces it.
            OzaraRoute.GROUP_INFO -> GroupInfoScreen(viewModel, onBack = back, onOpenChat = openActiveChat, onLeftGroup = { navigateTo(activeRoute, previousRoute, OzaraRoute.MAIN_TABS) })
            OzaraRoute.ADMIN -> OzaraAdminDashboardScreen(viewModel, onBack = back, onOpenChat = openChat)
            // Opening the browser from Live TV records LIVE_TV, so back from the browser returns
            // here.
            OzaraRoute.LIVE_TV -> LiveTvScreen(viewModel, myProfile, watchPartyId, onBack = back, onOpenLinkBrowser = { navigateTo(activeRoute, previousRoute, OzaraRoute.LINK_BROWSER) })
            // Cinema is reached from the drawer or from a cinema-requests notification.
            OzaraRoute.CINEMA -> CinemaScreen(viewModel, myProfile, onBack = back)
            // Settings gets the same sign-out as the drawer: offline first, then the service and
            // notifications.
            OzaraRoute.SETTINGS -> SettingsScreen(viewModel, back, onSignOut = signOut)
            OzaraRoute.VAULT -> VaultScreen(viewModel, back)
            OzaraRoute.LINK_BROWSER -> BuiltInLinkBrowserScreen(viewModel, back)
            else -> Box(Modifier.fillMaxSize())
        }

        // The call screen is composed after the route content in the same surface on every route,
        // so a call shows above whichever screen is current.
        ActiveCallScreen(viewModel, ToggleCallMuteReference(viewModel), ToggleCallSpeakerReference(viewModel), ToggleCallVideoReference(viewModel), SwitchCallCameraReference(viewModel))
        // The dialogs are composed last, above the routes and the call screen.
        AppDialogs(viewModel)
    }

    /**
     * Why a plain user may not use the app now, with whether the gate offers the 30-minute
     * extension, or null: their access ended (userExpiryMap), their country is switched off, or the
     * service is offline for maintenance until its end time (the extension lifts only that).
     */
    private fun accessGate(viewModel: MobiChatViewModel, now: Long): Pair<String, Boolean>? {
        // Three conditions are checked in a fixed order: expired access, then a disabled country,
        // then maintenance. The first that holds gives the message; only maintenance can offer the
        // extension.
        val maintenance = viewModel.maintenanceConfig.value
        // A user with no entry in the expiry map has no end date.
        val expiry = viewModel.userExpiryMap.value[viewModel.currentUserId]
        val country = viewModel.resolveMyCountryCode()
        return when {
            // Expiry is inclusive. With expiry at 1,000 ms, a check at 1,000 ms already gates. The
            // date is formatted in the device's locale and default time zone.
            expiry != null && now >= expiry ->
                "Your access ended on ${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(expiry))}." to false
            // Country codes are compared ignoring case, so "ng" matches "NG".
            viewModel.countryControl.value.disabledCountryCodes.any { it.equals(country, ignoreCase = true) } ->
                "${getString(R.string.app_name)} is switched off in ${CountryCatalog.countryNameForCode(country)}." to false
            // offlineUntilMs of 0 means maintenance with no end time. Otherwise it lasts while now
            // is earlier. The local extension then wins until its end: with maintenance ending in
            // 1 hour and an extension ending in 30 minutes, the gate returns after 30 minutes.
            maintenance.isOffline && (maintenance.offlineUntilMs == 0L || now < maintenance.offlineUntilMs) &&
                now >= viewModel.localExtendUntilMs.value -> maintenance.message to maintenance.allowExtend
            else -> null
        }
    }

    /** The gate's notice in place of the app, with the extension where the admin allows it. */
    @Composable
    private fun AccessGate(message: String, onExtend: (() -> Unit)?) {
        // The test tag lets UI tests find the gate.
        Column(
            Modifier.fillMaxSize().padding(24.dp).testTag("access_gate"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // The app name is read from resources here, while accessGate's country message uses
            // getString.
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
            Text(message, textAlign = TextAlign.Center)
            // The button appears only when the admin allows extending maintenance.
            onExtend?.let { Button(onClick = it) { Text("Extend 30 minutes") } }
        }
    }

    /** Asks for the app lock's PIN; a wrong one is refused. */
    @Composable
    private fun AppLockPrompt(pinHash: String, onUnlock: () -> Unit) {
        // The typed PIN lives only in this prompt's composition and is dropped once it unlocks.
        var pin by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Text("Enter your PIN", style = MaterialTheme.typography.titleLarge)
            // Input keeps only digits, at most 6: pasting "12a3456789" leaves "123456". Any edit
            // also clears the wrong-PIN notice.
            OutlinedTextField(
                pin, { pin = it.filter(Char::isDigit).take(6); wrong = false }, label = { Text("PIN") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            if (wrong) Text("Wrong PIN", color = MaterialTheme.colorScheme.error)
            // The entered PIN is hashed with AppPreferences.hashPin and compared with the stored
            // hash. A mismatch empties the field and shows the notice.
            Button(enabled = pin.isNotEmpty(), onClick = { if (AppPreferences.hashPin(pin) == pinHash) onUnlock() else { wrong = true; pin = "" } }) {
                Text("Unlock")
            }
        }
    }

    /** The tabs: Chats, Groups, Updates and Calls, under the top banner. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun MainTabs(
        viewModel: MobiChatViewModel,
        myProfile: UserPublic,
        isAdmin: Boolean,
        onOpenDrawer: () -> Unit,
        onOpenChat: (String) -> Unit,
        onNavigate: (OzaraRoute) -> Unit,
        onOpenStatusViewer: (authorId: String) -> Unit,
        onOpenWatchParty: (partyId: String) -> Unit,
    ) {
        // The selected tab comes from the view model, so it survives leaving the tabs and coming
        // back.
        val tab by viewModel.lastSelectedTab.collectAsState()
        val banner by viewModel.topBannerConfig.collectAsState()
        val theme by viewModel.localThemeConfig.collectAsState()
        // Only the Chats label comes from the language's strings; the other three are fixed text.
        val strings = stringsFor(theme.language)
        Scaffold(
            modifier = Modifier.testTag("main_tabs"),
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    navigationIcon = { IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, "Menu") } },
                )
            },
            bottomBar = {
                NavigationBar {
                    // A label's position is the tab index that the when below switches on, and
                    // also the suffix of its test tag, main_tab_0 to main_tab_3.
                    listOf(strings.tabChats, "Groups", "Updates", "Calls").forEachIndexed { i, label ->
                        NavigationBarItem(selected = tab == i, onClick = { viewModel.setLastSelectedTab(i) },
                            icon = {}, label = { Text(label) }, modifier = Modifier.testTag("main_tab_$i"))
                    }
                }
            },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                // No billing here: every user sees the free tier's banners.
                OzaraTopBannerCarousel(banner, isProUser = false, RecordBannerViewRef(viewModel), RecordBannerClickRef(viewModel))
                // Any index other than 0 to 3 shows nothing under the banner.
                when (tab) {
                    // Each tab takes the space left under the banner through weight(1f).
                    0 -> HomeChatsScreen(
                        viewModel,
                        onOpenChat = onOpenChat,
                        onOpenWatchParty = { onOpenWatchParty(it.id) },
                        modifier = Modifier.weight(1f),
                    )
                    // These flows are collected only while the Groups tab is on screen.
                    1 -> {
                        val chats by viewModel.chatsState.collectAsState()
                        val inbox by viewModel.inboxSummaries.collectAsState()
                        val directory by viewModel.directoryUsers.collectAsState()
                        val publicGroups by viewModel.publicGroups.collectAsState()
                        val busy by viewModel.busyOperations.collectAsState()
                        val searchResults by viewModel.searchDirectoryResults.collectAsState()
                        val contacts by viewModel.ozaraContacts.collectAsState()
                        // showHeader is false because the shell's top bar is already shown.
                        GroupsTabScreen(
                            myProfile = myProfile,
                            chatsState = chats,
                            inboxSummaries = inbox,
                            directoryUsers = directory,
                            publicGroups = publicGroups,
                            strings = strings,
                            busyOperations = busy,
                            onOpenGroup = onOpenChat,
                            onCreateGroup = viewModel::createGroup,
                            onJoinPublicGroup = { id, _ ->
                                publicGroups.find { it.id == id }?.let { group ->
                                    viewModel.joinPublicGroup(group) { if (!it.startsWith("PENDING:")) onOpenChat(it) }
                                }
                            },
                            onJoinViaLink = viewModel::joinGroupViaInviteLink,
                            onLeaveGroup = { viewModel.leaveGroup(it.id, myProfile.displayName) },
                            onOpenSettings = { onNavigate(OzaraRoute.SETTINGS) },
                            onOpenAdmin = if (isAdmin) ({ onNavigate(OzaraRoute.ADMIN) }) else null,
                            searchDirectoryResults = searchResults,
                            onSearchDirectory = SearchDirectoryUsersRef(viewModel),
                            ozaraContacts = contacts,
                            showHeader = false,
                        )
                    }
                    // The viewer is opened for the status's author, by userId.
                    2 -> StatusTabScreen(viewModel, onOpenStatusViewer = { onOpenStatusViewer(it.userId) },
                        onOpenComposer = { onNavigate(OzaraRoute.STATUS_COMPOSER) }, modifier = Modifier.weight(1f))
                    // The Calls tab fills the rest of the column like the other tabs.
                    3 -> CallsScreen(viewModel, modifier = Modifier.weight(1f))
                }
            }
        }
    }

    /** The update dialog, the background-notifications prompt (which asks for POST_NOTIFICATIONS). */
    @Composable
    private fun AppDialogs(viewModel: MobiChatViewModel) {
        // This scope belongs to the dialogs' composition and runs the preference writes.
        val scope = rememberCoroutineScope()
        // runCatching keeps a device without this settings screen from crashing. The trailing Unit
        // makes the lambda's type () -> Unit.
        val openBatterySettings = { runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }; Unit }
        // Allow asks for notifications first, then for running in the background.
        val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { openBatterySettings() }
        val config by viewModel.appUpdateConfig.collectAsState()
        val testConfig by viewModel.testUpdateConfigOverride.collectAsState()
        val download by viewModel.appUpdateDownloadState.collectAsState()
        val snoozeUntil by viewModel.updateSnoozeUntilMs.collectAsState()
        val skipped by viewModel.skippedUpdateVersion.collectAsState()
        val manualTrigger by viewModel.manualUpdatePopupTrigger.collectAsState()
        // The last answered trigger is kept per user in this activity instance and starts at 0.
        val manualSeen = manualUpdateSeen[viewModel.currentUserId] ?: 0
        // A test override is shown whatever the other settings say. A real update is shown when it
        // is forced, when a manual trigger is newer than the last Later, or when the snooze has
        // passed and this version was not skipped. For example, with trigger 2 and seen 1, it
        // shows even during a snooze. The time is read only on recomposition, so a snooze that
        // ends shows the dialog at the next recomposition.
        val update = testConfig ?: config?.takeIf {
            AppUpdateManager.isUpdateAvailable(it) && (it.isForceUpdate || manualTrigger > manualSeen ||
                (System.currentTimeMillis() >= snoozeUntil && skipped != it.latestVersion))
        }
        if (update != null) {
            OzaraAppUpdateDialog(
                config = update,
                downloadState = download,
                isForced = testConfig == null && update.isForceUpdate,
                isTestPreview = testConfig != null,
                onStartOrResume = viewModel::startOrResumeAppUpdate,
                onPause = viewModel::pauseAppUpdate,
                onCancel = viewModel::cancelAppUpdate,
                onLater = {
                    if (testConfig != null) viewModel.dismissTestUpdateOverride()
                    else { manualUpdateSeen[viewModel.currentUserId] = manualTrigger; viewModel.snoozeUpdateFor24Hours() }
                },
            )
        }
        // The prompt is shown until the preference records that it was answered.
        val bgPromptShown by viewModel.bgPermPromptShown.collectAsState()
        // Both answers mark the prompt as shown, so it does not come back after either choice.
        if (!bgPromptShown) {
            BackgroundNotificationsPrompt(
                onAllow = {
                    scope.launch { viewModel.appPreferences.markBgPermPromptShown() }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) else openBatterySettings()
                },
                onLater = { scope.launch { viewModel.appPreferences.markBgPermPromptShown() } },
            )
        }
    }
}
