/*
 * The app's shell: the one activity, in the app's theme. Notification taps reopen it (singleTop).
 * It restores the session (Firebase's user, else a silent Google sign-in) and offers Google sign-in;
 * signed in, it shows one route of OzaraRoute at a time. Each screen adds its branch to the route
 * host (OzaraShell); routes carry no arguments, the view model or the shell's state says what to show.
 * The shell creates the signed-in user's view model, whose init loads the local stores, starts the
 * observers and restores the last open chat.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.AppPreferences
import com.example.data.CinemaRepository
import com.example.data.FeaturePreferencesStore
import com.example.data.MobiChatRepository
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.data.UserSessionStore
import com.example.data.signOutUser
import com.example.ui.MobiChatViewModel
import com.example.ui.screens.ActiveCallScreen
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.CallsScreen
import com.example.ui.screens.StatusComposerScreen
import com.example.ui.screens.StatusTabScreen
import com.example.ui.screens.StatusViewerScreen
import com.example.ui.screens.HomeChatsScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.ChatRoomScreen
import com.example.ui.screens.CreateGroupScreen
import com.example.ui.screens.GroupInfoScreen
import com.example.ui.screens.CinemaScreen
import com.example.ui.screens.LiveTvScreen
import com.example.ui.screens.OzaraAdminDashboardScreen
import com.example.ui.screens.BuiltInLinkBrowserScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.VaultScreen
import com.example.ui.theme.MobiChatTheme
import kotlinx.coroutines.launch

enum class OzaraRoute {
    SPLASH, AUTH, ONBOARDING, MAIN_TABS, CHAT_ROOM, GROUP_INFO, CREATE_GROUP, STATUS_VIEWER, STATUS_COMPOSER,
    SETTINGS, VAULT, LINK_BROWSER, ADMIN, LIVE_TV, CINEMA, UNIVERSAL_CHAT, COMMUNITIES
}

/** Shows [target], remembering the route it leaves for back. */
fun navigateTo(activeRoute: MutableState<OzaraRoute>, previousRoute: MutableState<OzaraRoute>, target: OzaraRoute) {
    if (activeRoute.value == target) return
    previousRoute.value = activeRoute.value
    activeRoute.value = target
}

class MainActivity : ComponentActivity() {
    /** The last intent that opened the app (a notification tap carries extras). */
    private val openIntent = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openIntent.value = intent
        setContent {
            MobiChatTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val session by UserSessionStore.session.collectAsState()
                    LaunchedEffect(Unit) {
                        if (UserSessionStore.currentSession(this@MainActivity) == null) {
                            UserSessionStore.attemptAutoSignIn(this@MainActivity)
                        }
                    }
                    val signedIn = session
                    if (signedIn == null) SignInStart() else OzaraShell(signedIn.uid)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openIntent.value = intent
    }

    /** Before sign-in: the splash (once per start), then the sign-in screen. */
    private val entryRoute = mutableStateOf(OzaraRoute.SPLASH)

    @Composable
    private fun SignInStart() {
        val theme by remember { AppPreferences(applicationContext).themeConfigFlow }.collectAsState(null)
        when (entryRoute.value) {
            OzaraRoute.SPLASH -> SplashScreen(theme?.customSplashVideoPath) { entryRoute.value = OzaraRoute.AUTH }
            else -> AuthScreen(onSignedIn = {})
        }
    }

    /** The signed-in user's view model, on the app's repository, preferences and stores. */
    fun chatViewModelFactory(uid: String): ViewModelProvider.Factory = viewModelFactory {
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

    /** The route host. */
    @Composable
    private fun OzaraShell(uid: String) {
        val viewModel = viewModel<MobiChatViewModel>(key = uid, factory = chatViewModelFactory(uid))
        val profileState by viewModel.myPublicProfile.collectAsState()
        val myProfile = (profileState as? UiState.Success)?.data ?: UserPublic(id = uid, userId = uid)
        val activeRoute = remember { mutableStateOf(OzaraRoute.MAIN_TABS) }
        val previousRoute = remember { mutableStateOf(OzaraRoute.MAIN_TABS) }
        val scope = rememberCoroutineScope()
        // The author whose statuses STATUS_VIEWER shows.
        var statusAuthorId by remember { mutableStateOf<String?>(null) }
        val back: () -> Unit = {
            navigateTo(activeRoute, previousRoute, previousRoute.value)
            previousRoute.value = OzaraRoute.MAIN_TABS
        }
        BackHandler(enabled = activeRoute.value != OzaraRoute.MAIN_TABS, onBack = back)
        // The view model's active chat is open: back from it leads to the tabs.
        val openChat = { navigateTo(activeRoute, previousRoute, OzaraRoute.CHAT_ROOM); previousRoute.value = OzaraRoute.MAIN_TABS }
        // A new account (no profile yet) fills the onboarding profile first.
        LaunchedEffect(profileState, activeRoute.value) {
            if (profileState is UiState.Success && (profileState as UiState.Success).data == null) {
                navigateTo(activeRoute, previousRoute, OzaraRoute.ONBOARDING)
            }
        }
        when (activeRoute.value) {
            OzaraRoute.MAIN_TABS -> Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                Text(UserSessionStore.session.collectAsState().value?.displayName.orEmpty())
                Button(onClick = { signOutUser(this@MainActivity, scope) }) { Text("Sign Out") }
                val tab by viewModel.lastSelectedTab.collectAsState()
                Row {
                    listOf(0 to "Chats", 2 to "Updates", 3 to "Calls").forEach { (i, label) ->
                        TextButton(onClick = { viewModel.setLastSelectedTab(i) }) { Text(label) }
                    }
                }
                when (tab) {
                    2 -> StatusTabScreen(viewModel, onOpenStatusViewer = {
                        statusAuthorId = it.userId
                        navigateTo(activeRoute, previousRoute, OzaraRoute.STATUS_VIEWER)
                    }, onOpenComposer = { navigateTo(activeRoute, previousRoute, OzaraRoute.STATUS_COMPOSER) }, modifier = Modifier.weight(1f))
                    3 -> CallsScreen(viewModel, modifier = Modifier.weight(1f))
                    else -> HomeChatsScreen(
                        viewModel,
                        onOpenChat = { viewModel.selectChat(it); openChat() },
                        onOpenWatchParty = { navigateTo(activeRoute, previousRoute, OzaraRoute.LIVE_TV) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            OzaraRoute.STATUS_VIEWER -> StatusViewerScreen(
                viewModel, statusAuthorId.orEmpty(), onBack = back,
                onOpenChat = openChat,
                onToggleLikeStatus = viewModel::toggleLikeStatus,
                onDeleteStatus = viewModel::deleteStatus,
                onSaveStatusMedia = viewModel::saveStatusMedia,
                onSaveStatusSong = viewModel::saveStatusSongToMyMusic,
            )
            OzaraRoute.STATUS_COMPOSER -> StatusComposerScreen(viewModel, onBack = back)
            OzaraRoute.ONBOARDING -> {
                OnboardingScreen(viewModel)
                if ((profileState as? UiState.Success)?.data != null) LaunchedEffect(Unit, NavigateToMainTabsAction(activeRoute, previousRoute))
            }
            OzaraRoute.CHAT_ROOM -> ChatRoomScreen(viewModel, onBack = back, onOpenGroupInfo = { navigateTo(activeRoute, previousRoute, OzaraRoute.GROUP_INFO) })
            OzaraRoute.GROUP_INFO -> GroupInfoScreen(viewModel, onBack = back, onOpenChat = openChat, onLeftGroup = { navigateTo(activeRoute, previousRoute, OzaraRoute.MAIN_TABS) })
            OzaraRoute.CREATE_GROUP -> CreateGroupScreen(viewModel, onBack = back, onOpenGroup = openChat)
            OzaraRoute.ADMIN -> OzaraAdminDashboardScreen(viewModel, onBack = back, onOpenChat = { viewModel.selectChat(it); navigateTo(activeRoute, previousRoute, OzaraRoute.CHAT_ROOM) })
            OzaraRoute.LIVE_TV -> LiveTvScreen(viewModel, myProfile, onBack = back, onOpenLinkBrowser = { navigateTo(activeRoute, previousRoute, OzaraRoute.LINK_BROWSER) })
            OzaraRoute.CINEMA -> CinemaScreen(viewModel, myProfile, onBack = back)
            OzaraRoute.SETTINGS -> SettingsScreen(viewModel, back, onSignOut = { signOutUser(this@MainActivity, scope) })
            OzaraRoute.VAULT -> VaultScreen(viewModel, back)
            OzaraRoute.LINK_BROWSER -> BuiltInLinkBrowserScreen(viewModel, back)
            else -> {}
        }
        ActiveCallScreen(viewModel, viewModel::toggleCallMute, viewModel::toggleCallSpeaker, viewModel::toggleCallVideo, viewModel::switchCallCamera)
    }
}
