/*
 * Stand-in for the device's Credential Manager service with a Google account on it, which
 * Robolectric, the host here, lacks (its service never answers). A Robolectric shadow, registered
 * in src/test/resources/robolectric.properties. The setting -Dsignin.account=uid,email,Display Name
 * names the account; unset, every request fails with no credential. "Sign in with Google" hands
 * over the account's ID token (an unsigned JWT that the FirebaseAuth stand-in reads) and lets
 * later silent requests (authorized accounts, auto-select) for that account through until the
 * credential state is cleared. The device lives as long as the process.
 */
package com.example.stubs

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val silent = request.credentialOptions.map { it.credentialRetrievalData }.any {
            it.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE) == null &&
                GetGoogleIdOption.createFrom(it).filterByAuthorizedAccounts
        }
        val account = System.getProperty("signin.account").orEmpty().split(',', limit = 3).map { it.trim() }
        if (account.size < 3 || account.any { it.isEmpty() } || (silent && authorized != account[0])) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account to sign in with")) }
            return
        }
        val (uid, email, name) = account
        authorized = uid
        val claims = JSONObject().put("sub", uid).put("email", email).put("name", name)
        val token = listOf(JSONObject().put("alg", "none"), claims).joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) {
        authorized = null
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** The account that signed in here last; cleared with the credential state. */
        @Volatile private var authorized: String? = null
    }
}
