/*
 * Wraps a downstream collector, turning each incoming session value into one Boolean before
 * passing it on.
 */
package com.example.ui

import com.example.data.UserSession
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.FlowCollector

private class MobiChatViewModelMap12(private val unsafeFlow: FlowCollector<Any?>) : FlowCollector<Any?> {
    /**
     * A null value falls back to the Firebase user; a non-UserSession value throws
     * ClassCastException.
     */
    override suspend fun emit(value: Any?) {
        // Emits whether the session (or signed-in Firebase user) has the owner e-mail
        unsafeFlow.emit(((value as UserSession?).let { it?.email }
            ?: FirebaseAuth.getInstance().currentUser?.email
            ?: "")
                .equals("owner@mobichat.example", ignoreCase = true))
    }
}
