/*
 * Stand-in for Firebase Authentication, a sign-in service that no registry serves. It signs in
 * with a Google credential whose ID token names the account (a JWT whose claims sub, email and
 * name become the user's uid, email and display name; the signature is not checked), keeps the
 * current user for the process and tells auth-state listeners on the main thread.
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            val claims = JSONObject(String(Base64.decode((credential as GoogleAuthCredential).idToken!!.split('.')[1], Base64.URL_SAFE)))
            FirebaseUser(claims.getString("sub"), claims.optString("email").ifEmpty { null }, claims.optString("name").ifEmpty { null })
        } catch (e: Exception) {
            return Tasks.forException(FirebaseException("The supplied auth credential is malformed or has expired.", e))
        }
        currentUser = user
        listeners.forEach(::notify)
        return Tasks.forResult(object : AuthResult { override val user = user })
    }

    fun signOut() {
        currentUser = null
        listeners.forEach(::notify)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        notify(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    private fun notify(listener: AuthStateListener) {
        main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance() = instance
    }
}

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

interface AuthResult {
    val user: FirebaseUser?
}

class UserInfo internal constructor(val providerId: String, val email: String?)

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    val phoneNumber: String? get() = null
    val isEmailVerified: Boolean get() = email != null
    val tenantId: String? get() = null
    val providerData: List<UserInfo> get() = listOf(UserInfo(GoogleAuthProvider.PROVIDER_ID, email))
}

abstract class AuthCredential internal constructor() {
    abstract val provider: String
}

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential() {
    override val provider = GoogleAuthProvider.PROVIDER_ID
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}
