/*
 * Exposes Firebase sign-in changes as a Flow of the current user, and runs a sign-out sequence.
 * signOutUser runs the caller's hook, clears Credential Manager state, then signs out of Firebase.
 * A failure in any step is swallowed so the next step still runs, and the local session is always
 * cleared before the completion callback fires.
 */
package com.example.data

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun FirebaseAuth.authStateFlow(): Flow<FirebaseUser?> = callbackFlow {
    val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
    addAuthStateListener(listener)
    // Emits the current user at once, so collectors need not wait for a listener callback.
    trySend(currentUser)
    // The listener is removed when collection stops, so it is not left registered.
    awaitClose { removeAuthStateListener(listener) }
}

fun signOutUser(
    context: Context,
    scope: CoroutineScope,
    onBeforeSignOut: suspend () -> Unit = {},
    onSignOutComplete: () -> Unit = {}
) {
    // The application context keeps the coroutine from holding a shorter-lived context.
    val appContext = context.applicationContext
    scope.launch {
        // Sign-out must finish even if the launching scope is cancelled.
        withContext(NonCancellable) {
            try {
                try {
                    onBeforeSignOut()
                } catch (e: Exception) {
                }
                runCatching {
                    val credentialManager = CredentialManager.create(appContext)
                    credentialManager.clearCredentialState(ClearCredentialStateRequest())
                }
                runCatching { Firebase.auth.signOut() }
            } catch (e: Exception) {
            } finally {
                UserSessionStore.clearSession(appContext)
                onSignOutComplete()
            }
        }
    }
}
