/*
 * The app's start: the one activity, in the app's theme. Notification taps reopen it (singleTop).
 * It restores the session (Firebase's user, else a silent Google sign-in), and offers Google
 * sign-in and sign-out until the app's shell takes its place. Once signed in, it creates the
 * app's view model for that user, whose init loads the local stores, starts the observers and
 * restores the last open chat.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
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
import com.example.data.UserSessionStore
import com.example.data.signOutUser
import com.example.ui.MobiChatViewModel
import com.example.ui.theme.MobiChatTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MobiChatTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val session by UserSessionStore.session.collectAsState()
                    val scope = rememberCoroutineScope()
                    var error by remember { mutableStateOf("") }
                    LaunchedEffect(Unit) {
                        if (UserSessionStore.currentSession(this@MainActivity) == null) {
                            UserSessionStore.attemptAutoSignIn(this@MainActivity)
                        }
                    }
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                        val signedIn = session
                        if (signedIn == null) {
                            Button(onClick = {
                                scope.launch {
                                    error = UserSessionStore.onGoogleSignInClicked(this@MainActivity)
                                        .exceptionOrNull()?.message.orEmpty()
                                }
                            }) { Text("Sign in with Google") }
                            if (error.isNotEmpty()) Text(error)
                        } else {
                            viewModel<MobiChatViewModel>(key = signedIn.uid, factory = chatViewModelFactory(signedIn.uid))
                            Text(signedIn.displayName)
                            Button(onClick = { signOutUser(this@MainActivity, scope) }) { Text("Sign Out") }
                        }
                    }
                }
            }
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
}
