/*
 * Keeps the signed-in user's profile as a UserSession, held in a StateFlow and mirrored in private
 * SharedPreferences, while Firebase Auth's current user decides who is signed in. Both sign-in
 * entry points get a Google ID token from Credential Manager, exchange it for a Firebase
 * credential, and pass the user to syncFromFirebaseUser. That method merges the remote profile,
 * the previous session and local caches, then writes the result through persistSession.
 * currentSession answers synchronously from memory when it can and otherwise rebuilds from prefs.
 * A second prefs file keeps the last phone number per uid and is not touched by clearSession.
 */
package com.example.data

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import java.util.Objects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Session provider: Credential Manager handles Google Sign-In, while Firebase tracks the signed-in user. */
object UserSessionStore {
  private const val TAG = "OliOtyaAuth"
  private const val PREFS_NAME = "oli_otya_auth_session"
  private const val KEY_UID = "uid"
  private const val KEY_EMAIL = "email"
  private const val KEY_DISPLAY_NAME = "display_name"
  private const val KEY_USERNAME = "username"
  private const val KEY_PHONE_NUMBER = "phone_number"

  /** Per-uid last known phone number. */
  private const val PHONE_CACHE_PREFS = "oli_otya_uid_phone_cache"

  /**
   * Every write path ends by setting this, so collectors of session see each change; null means
   * signed out or not yet resolved.
   */
  private val _session = MutableStateFlow<UserSession?>(null)
  val session: StateFlow<UserSession?> = _session.asStateFlow()

  /**
   * Volatile so the unlocked fast-path read in currentSession sees writes made inside synchronized
   * blocks.
   */
  @Volatile
  private var loaded = false

  /**
   * Returns null when Firebase has no user, including when reading it throws. The fast path reuses
   * the snapshot only when it is loaded and its uid matches. Otherwise it rebuilds under the lock,
   * so switching accounts never returns the previous account's profile.
   */
  fun currentSession(context: Context): UserSession? {
    val app = context.applicationContext
    val firebaseUser =
      try {
        Firebase.auth.currentUser
      } catch (_: Throwable) {
        null
      }
    // Memory is cleared, but the prefs are left as they are, and the uid check below keeps them
    // from being used for someone else.
    if (firebaseUser == null) {
      synchronized(this) {
        loaded = true
        _session.value = null
      }
      return null
    }
    val snap = _session.value
    if (loaded && snap != null && snap.uid == firebaseUser.uid) {
      return snap
    }
    synchronized(this) {
      val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      val uid = prefs.getString(KEY_UID, null)?.trim().orEmpty()
      val display = prefs.getString(KEY_DISPLAY_NAME, null)?.trim().orEmpty()
      val uname = prefs.getString(KEY_USERNAME, null)?.trim().orEmpty()
      val email = prefs.getString(KEY_EMAIL, null)?.trim().orEmpty()
      val phone = prefs.getString(KEY_PHONE_NUMBER, null)?.trim().orEmpty()
      // Stored prefs count only for the same uid with a non-blank display name. Email prefers the
      // live Firebase value, and phone falls back to the per-uid cache.
      if (uid.isNotBlank() && display.isNotBlank() && uid == firebaseUser.uid) {
        val resolved =
          UserSession(
            uid = uid,
            displayName = display,
            username = uname.ifBlank { sanitizeHandle(display) },
            email = firebaseUser.email?.trim().orEmpty().ifBlank { email },
            phoneNumber = normalizePhoneNumber(phone.ifBlank { cachedPhoneForUid(app, uid) }),
          )
        _session.value = resolved
      } else {
        // The part of the email before the @, used when the auth display name is missing or a
        // placeholder.
        val base = firebaseUser.email?.substringBefore("@")?.trim().orEmpty()
        val resolved = firebaseUser.displayName?.trim()?.takeUnless { isPlaceholderUserName(it) }
          ?: formatHandleAsName(base)
          ?: "Member"
        // persistSession also sets loaded and _session, which is what the return below reads.
        // Display names are capped at 40 characters on this path and at 50 in
        // syncFromFirebaseUser.
        persistSession(
          app,
          UserSession(
            uid = firebaseUser.uid,
            displayName = resolved.take(40),
            username = sanitizeHandle(resolved.ifBlank { base }),
            email = firebaseUser.email?.trim().orEmpty(),
            phoneNumber =
              normalizePhoneNumber(
                cachedPhoneForUid(app, firebaseUser.uid).ifBlank { firebaseUser.phoneNumber.orEmpty() },
              ),
          ),
        )
      }
      loaded = true
    }
    return _session.value
  }

  /**
   * Non-interactive sign-in that returns at once if Firebase already has a user. Otherwise it asks
   * Credential Manager only for already-authorized Google accounts, with auto-select on. Every
   * failure becomes Result.failure except coroutine cancellation.
   */
  suspend fun attemptAutoSignIn(context: Context): Result<UserSession> {
    val app = context.applicationContext
    runCatching { Firebase.auth.currentUser }.getOrNull()?.let { fn ->
      return Result.success(syncFromFirebaseUser(app, fn))
    }

    val credentialManager = CredentialManager.Companion.create(app)
    return try {
      val googleIdOption =
        GetGoogleIdOption.Builder()
          .setFilterByAuthorizedAccounts(true)
          .setServerClientId(app.getString(com.example.R.string.default_web_client_id))
          .setAutoSelectEnabled(true)
          .build()
      val request =
        GetCredentialRequest.Builder()
          .addCredentialOption(googleIdOption)
          .build()
      val result = credentialManager.getCredential(context, request)
      val googleCred = GoogleIdTokenCredential.Companion.createFrom(result.credential.data)
      val firebaseCred = GoogleAuthProvider.getCredential(googleCred.idToken, null)
      val authResult = Firebase.auth.signInWithCredential(firebaseCred).awaitTask()
      val fb = authResult.user ?: return Result.failure(IllegalStateException("Google sign-in returned no user."))
      Result.success(syncFromFirebaseUser(app, fb))
    } catch (ce: kotlinx.coroutines.CancellationException) {
      throw ce
    } catch (e: NoCredentialException) {
      Result.failure(e)
    } catch (e: GetCredentialException) {
      Log.d(TAG, "Silent Credential Manager sign-in skipped: ${e.message}")
      Result.failure(e)
    } catch (e: Exception) {
      Log.w(TAG, "Auto sign-in error", e)
      Result.failure(e)
    }
  }

  /**
   * Runs Android Credential Manager "Sign in with Google" ([GetSignInWithGoogleOption]) and completes
   * [auth.signInWithCredential] with the resulting Google ID token.
   * [onAuthCancelled] runs if the user dismisses the system sheet.
   */
  suspend fun onGoogleSignInClicked(
    context: Context,
    onAuthCancelled: () -> Unit = {},
  ): Result<UserSession> {
    val app = context.applicationContext
    val credentialManager = CredentialManager.Companion.create(app)
    return try {
      val signInWithGoogleOption =
        GetSignInWithGoogleOption.Builder(Objects.requireNonNull(app.getString(com.example.R.string.default_web_client_id)))
          .build()
      val request =
        GetCredentialRequest.Builder()
          .addCredentialOption(signInWithGoogleOption)
          .build()

      // Uses the caller's context rather than app, because the system sign-in sheet is launched
      // from it.
      val response = credentialManager.getCredential(context, request)
      val credential = GoogleIdTokenCredential.Companion.createFrom(response.credential.data)

      val authCredential = GoogleAuthProvider.getCredential(credential.idToken, null)
      val authResult = Firebase.auth.signInWithCredential(authCredential).awaitTask()
      val firebaseUser =
        authResult.user
          ?: return Result.failure(IllegalStateException("Google sign-in failed to return an account."))

      Result.success(syncFromFirebaseUser(app, firebaseUser))
    } catch (ce: kotlinx.coroutines.CancellationException) {
      throw ce
    } catch (e: GetCredentialCancellationException) {
      Log.w(TAG, "User cancelled Google sign-in", e)
      onAuthCancelled()
      Result.failure(e)
    } catch (e: GetCredentialException) {
      Log.e(TAG, "Credential Manager Google sign-in failed", e)
      Result.failure(
        IllegalStateException(
          "Unable to open Google Sign-In on this device. Please try again.",
        ),
      )
    } catch (e: Exception) {
      Log.e(TAG, "Firebase Auth Google sign-in failed", e)
      Result.failure(
        IllegalStateException(e.localizedMessage ?: "Google sign-in failed. Please try again."),
      )
    }
  }

  /**
   * Runs on IO for the profile fetch and prefs. A failed fetch becomes null, so sign-in still
   * completes from local data. Display name order: Firestore, previous session, auth, formatted
   * remote username, formatted email prefix, then "Member". Example: a placeholder Firestore name
   * with a previous name present gives the previous name.
   */
  suspend fun syncFromFirebaseUser(
    context: Context,
    firebaseUser: FirebaseUser,
  ): UserSession =
    withContext(Dispatchers.IO) {
      val app = context.applicationContext
      val uid = firebaseUser.uid
      val remote =
        FirestoreUserProfileRepository.fetchUserProfile(app, uid).getOrNull()
      // Only a session for the same uid counts, so one account's details never flow into
      // another's.
      val prev = _session.value?.takeIf { it.uid == uid }
      val localPhone = cachedPhoneForUid(app, uid)
      val emailLocal =
        firebaseUser.email?.substringBefore("@")?.trim().orEmpty()
      val fsDisplay = remote?.displayName?.trim()?.takeUnless { isPlaceholderUserName(it) }
      val prevDisplay = prev?.displayName?.trim()?.takeUnless { isPlaceholderUserName(it) }
      val authDisplay = firebaseUser.displayName?.trim()?.takeUnless { isPlaceholderUserName(it) }
      val resolvedDisplay =
        fsDisplay
          ?: prevDisplay
          ?: authDisplay
          ?: formatHandleAsName(remote?.username)
          ?: formatHandleAsName(emailLocal)
          ?: "Member"
      // Even a remote username is passed through sanitizeHandle below, so stored handles always
      // match its rules.
      val resolvedUsername =
        remote?.username?.takeUnless { it.isBlank() }
          ?: prev?.username?.takeUnless { it.isBlank() }
          ?: sanitizeHandle(resolvedDisplay)
      // Priority is remote, then previous, then per-uid cache, then Firebase, then empty. The
      // winner is normalized, so "+1 555-0100" becomes "+15550100".
      val resolvedPhone =
        normalizePhoneNumber(
          remote?.phoneNumber?.takeUnless { it.isBlank() }
            ?: prev?.phoneNumber?.takeUnless { it.isBlank() }
            ?: localPhone.takeUnless { it.isBlank() }
            ?: firebaseUser.phoneNumber
            ?: "",
        )
      // The live Firebase email wins; a blank one keeps the previous session's email.
      val resolvedEmail =
        firebaseUser.email?.trim().orEmpty().ifBlank { prev?.email.orEmpty() }
      val userSession =
        UserSession(
          uid = uid,
          displayName = resolvedDisplay.take(50),
          username = sanitizeHandle(resolvedUsername),
          email = resolvedEmail,
          phoneNumber = resolvedPhone,
        )
      persistSession(app, userSession)
      userSession
    }

  /**
   * Does nothing when no one is signed in, and writes only to prefs and the flow. A blank name or
   * username keeps the old value. A null phone keeps the old number, while "" clears it. A null or
   * blank email keeps the old one.
   */
  fun updateSessionDetails(
    context: Context,
    displayName: String,
    username: String,
    phoneNumber: String? = null,
    email: String? = null,
  ) {
    val app = context.applicationContext
    val prev = currentSession(app) ?: return
    val newDisplayName = displayName.trim().take(50).ifBlank { prev.displayName }
    val newUsername = sanitizeHandle(username.ifBlank { prev.username })
    val newPhone = if (phoneNumber != null) normalizePhoneNumber(phoneNumber) else prev.phoneNumber
    val newEmail = email?.trim()?.takeIf { it.isNotBlank() } ?: prev.email
    
    persistSession(
      app,
      prev.copy(
        displayName = newDisplayName, 
        username = newUsername,
        email = newEmail, 
        phoneNumber = newPhone
      ),
    )
  }

  /** Normalizes a phone number: optional leading +, digits only. */
  fun normalizePhoneNumber(raw: String): String {
    // Example: "+1 (555) 010-2000" becomes "+15550102000", and "(555) 01" becomes "55501". A plus
    // counts only at the start after trimming. A string with no digits, such as "+", gives "".
    val t = raw.trim()
    if (t.isEmpty()) return ""
    val hasLeadingPlus = t.startsWith("+")
    val digits = t.filter { it.isDigit() }
    if (digits.isEmpty()) return ""
    return if (hasLeadingPlus) "+$digits" else digits
  }

  /**
   * Returns "" when nothing is cached for the uid.
   */
  private fun cachedPhoneForUid(context: Context, uid: String): String {
    val prefs = context.getSharedPreferences(PHONE_CACHE_PREFS, Context.MODE_PRIVATE)
    return prefs.getString("phone_$uid", "")?.trim().orEmpty()
  }


  /**
   * Lowercases first, so capitals survive the filter; other characters, including non-ASCII
   * letters, are dropped. Example: "Jane Doe_99!" becomes "janedoe_99". The result is capped at 18
   * characters, and an empty result falls back to the fixed default handle.
   */
  private fun sanitizeHandle(name: String): String =
    name.lowercase().replace(Regex("[^a-z0-9_]"), "").take(18).ifBlank { "oliotyauser" }

  /**
   * Clears only the session prefs, so the per-uid phone cache survives for a later sign-in.
   * Firebase Auth is left as it is, so if a Firebase user remains, the next currentSession call
   * rebuilds a session from it.
   */
  fun clearSession(context: Context) {
    context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .clear()
      .apply()
    loaded = true
    _session.value = null
  }

  private fun persistSession(
    app: Context,
    session: UserSession,
  ) {
    // apply writes to disk asynchronously, while the in-memory state below updates at once.
    app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_UID, session.uid)
      .putString(KEY_DISPLAY_NAME, session.displayName)
      .putString(KEY_USERNAME, session.username)
      .putString(KEY_EMAIL, session.email)
      .putString(KEY_PHONE_NUMBER, session.phoneNumber)
      .apply()
    // A blank phone removes the cached number, so currentSession and syncFromFirebaseUser do not
    // fall back to a number that was cleared.
    if (session.phoneNumber.isNotBlank()) {
      app.getSharedPreferences(PHONE_CACHE_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("phone_${session.uid}", session.phoneNumber)
        .apply()
    } else {
      app.getSharedPreferences(PHONE_CACHE_PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove("phone_${session.uid}")
        .apply()
    }
    loaded = true
    _session.value = session
  }

}
