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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.example.ui.screens.CallsScreen
import com.example.ui.screens.StatusComposerScreen
import com.example.ui.screens.StatusTabScreen
import com.example.ui.screens.StatusViewerScreen
import com.example.ui.screens.CinemaScreen
import com.example.ui.screens.LiveTvScreen
import com.example.ui.screens.OzaraAdminDashboardScreen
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

    @Composable
    private fun SignInStart() {
        val scope = rememberCoroutineScope()
        var error by remember { mutableStateOf("") }
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Button(onClick = {
                scope.launch {
                    error = UserSessionStore.onGoogleSignInClicked(this@MainActivity)
                        .exceptionOrNull()?.message.orEmpty()
                }
            }) { Text("Sign in with Google") }
            if (error.isNotEmpty()) Text(error)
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
        var statusAuthorId by remember { mutableStateOf<String?>(null) }
        var tab by remember { mutableStateOf(0) }
        val back: () -> Unit = {
            navigateTo(activeRoute, previousRoute, previousRoute.value)
            previousRoute.value = OzaraRoute.MAIN_TABS
        }
        BackHandler(enabled = activeRoute.value != OzaraRoute.MAIN_TABS, onBack = back)
        when (activeRoute.value) {
            OzaraRoute.MAIN_TABS -> Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                androidx.compose.foundation.layout.Row {
                    Button(onClick = { tab = 2 }) { Text("Updates") }
                    Button(onClick = { tab = 3 }) { Text("Calls") }
                }
                when (tab) {
                    2 -> StatusTabScreen(viewModel, onOpenStatusViewer = {
                        statusAuthorId = it.userId
                        navigateTo(activeRoute, previousRoute, OzaraRoute.STATUS_VIEWER)
                    }, onOpenComposer = { navigateTo(activeRoute, previousRoute, OzaraRoute.STATUS_COMPOSER) })
                    3 -> CallsScreen(viewModel)
                    else -> {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                Text(UserSessionStore.session.collectAsState().value?.displayName.orEmpty())
                Button(onClick = { signOutUser(this@MainActivity, scope) }) { Text("Sign Out") }
                    }
                }
            }
            OzaraRoute.STATUS_VIEWER -> StatusViewerScreen(
                viewModel, statusAuthorId.orEmpty(), onBack = back,
                onOpenChat = { navigateTo(activeRoute, previousRoute, OzaraRoute.CHAT_ROOM) },
                onToggleLikeStatus = viewModel::toggleLikeStatus,
                onDeleteStatus = viewModel::deleteStatus,
                onSaveStatusMedia = viewModel::saveStatusMedia,
                onSaveStatusSong = viewModel::saveStatusSongToMyMusic,
            )
            OzaraRoute.STATUS_COMPOSER -> StatusComposerScreen(viewModel, onBack = back)
            OzaraRoute.ADMIN -> OzaraAdminDashboardScreen(viewModel, onBack = back, onOpenChat = { viewModel.selectChat(it); navigateTo(activeRoute, previousRoute, OzaraRoute.CHAT_ROOM) })
            OzaraRoute.LIVE_TV -> LiveTvScreen(viewModel, myProfile, onBack = back, onOpenLinkBrowser = { navigateTo(activeRoute, previousRoute, OzaraRoute.LINK_BROWSER) })
            OzaraRoute.CINEMA -> CinemaScreen(viewModel, myProfile, onBack = back)
            else -> {}
        }
        ActiveCallScreen(viewModel, viewModel::toggleCallMute, viewModel::toggleCallSpeaker, viewModel::toggleCallVideo, viewModel::switchCallCamera)
    }
}
