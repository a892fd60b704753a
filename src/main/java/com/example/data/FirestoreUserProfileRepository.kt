/*
 * Turns a Firestore failure into a JSON error report and adapts Play Services Tasks to coroutines.
 * handleFirestoreError picks the most useful cause, adds the signed-in user's details, logs the
 * JSON and returns it. awaitTask suspends until the Task succeeds, fails or is cancelled.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the same string it logs, with error, operationType (from its value), path and authInfo
 * keys.
 */
fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String): String {
    // Prefer a Firestore error in the cause chain, otherwise the first cause that is not a cancellation
    val rootFirestoreError = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
    val rootNonCancellation = generateSequence(exception) { it.cause }
        .firstOrNull { it !is CancellationException }
    // If no cause comes from Firestore and every cause is a cancellation, the original exception
    // is reported.
    val root = rootFirestoreError ?: rootNonCancellation ?: exception

    // runCatching keeps the report working when FirebaseAuth is unavailable. In that case user is
    // null, the user fields stay unset and providerInfo is an empty array.
    val auth = runCatching { FirebaseAuth.getInstance() }.getOrNull()
    val user = auth?.currentUser
    val providers = if (user != null) {
        user.providerData.map { JSONObject().apply {
            put("providerId", it.providerId)
            put("email", it.email)
        } }
    } else emptyList<JSONObject>()

    val authInfo = JSONObject().apply {
        put("userId", user?.uid)
        put("email", user?.email)
        put("emailVerified", user?.isEmailVerified)
        put("tenantId", user?.tenantId)
        put("providerInfo", JSONArray(providers))
    }

    val errorInfo = JSONObject().apply {
        put("error", root.message ?: root.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", authInfo)
    }

    val jsonString = errorInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $jsonString")
    return jsonString
}

/**
 * The isActive checks skip results that arrive after cancellation, so the continuation is resumed
 * at most once.
 */
suspend fun <T> Task<T>.awaitTask(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { result ->
        if (cont.isActive) cont.resume(result)
    }.addOnFailureListener { e ->
        if (cont.isActive) cont.resumeWithException(e)
    }.addOnCanceledListener {
        cont.cancel()
    }
}

/** The function form that the repository, cinema and service code call. */
@JvmName("awaitTaskOf")
suspend fun <T> awaitTask(task: Task<T>): T = task.awaitTask()

/*
 * Reads and writes the signed-in user's own profile document in the Firestore "users" collection,
 * keyed by UID. Both suspend functions run on Dispatchers.IO. Each first checks that the requested
 * UID matches the current FirebaseAuth user, then awaits the Firestore task and wraps the outcome
 * in a Result. Cancellation is rethrown. Any other exception goes to handleFirestoreError with the
 * operation type and document path, then becomes a failed Result. Saving reads the document first
 * to choose between a partial update and a full create.
 */
object FirestoreUserProfileRepository {

    private const val COLLECTION_USERS = "users"

    private fun db(context: Context): FirebaseFirestore = FirestoreProvider.getDb(context)

    /**
     * Throws when nobody is signed in; callers catch this in their generic Exception branch, so it
     * reaches them as a failed Result rather than a crash.
     */
    private fun requireSignedInUid(): String {
        return FirebaseAuth.getInstance().currentUser?.uid
            ?: throw IllegalStateException("Please sign in with Google first.")
    }

    /**
     * Fetches the user profile from Firestore by UID.
     */
    suspend fun fetchUserProfile(
        context: Context,
        uid: String
    ): Result<FirestoreUserProfile?> = withContext(Dispatchers.IO) {
        val path = "$COLLECTION_USERS/$uid"
        try {
            val signedIn = requireSignedInUid()
            // A UID mismatch returns failure straight away, so handleFirestoreError is not called
            // for it.
            if (signedIn != uid) return@withContext Result.failure(SecurityException("Access denied for profile $uid"))

            val snap = db(context).collection(COLLECTION_USERS).document(uid).get().awaitTask()
            if (!snap.exists()) {
                Result.success(null)
            } else {
                // ESTIMATE makes server timestamps that are still pending come back as a local
                // estimate instead of null.
                val profile = snap.toObject(FirestoreUserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                Result.success(profile)
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation is not turned into a
            // failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, path)
            Result.failure(e)
        }
    }

    /**
     * Saves or updates a user profile in Firestore.
     */
    suspend fun saveOrUpdateUserProfile(
        context: Context,
        uid: String,
        usernameRaw: String,
        displayNameRaw: String,
        bioRaw: String?,
        phoneNumberRaw: String?,
        phoneVerified: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val path = "$COLLECTION_USERS/$uid"
        try {
            val signedIn = requireSignedInUid()
            if (signedIn != uid) return@withContext Result.failure(SecurityException("Access denied for profile $uid"))

            // Clean up parameters
            val cleanUser = usernameRaw.trim().lowercase().replace(Regex("[^a-z0-9_]"), "").take(30)
            // Cleaning lowercases the name, strips everything outside a-z, 0-9 and underscore, and
            // caps it at 30 characters. For example, "  Jo-Hn! " becomes "john" and passes, while
            // "A.B" becomes "ab" and is rejected.
            if (cleanUser.length < 3) throw IllegalArgumentException("Username must be at least 3 characters.")

            val cleanDisplay = displayNameRaw.trim().take(50)
            if (cleanDisplay.isEmpty()) throw IllegalArgumentException("Display name cannot be empty.")

            // A blank bio becomes null so it is left out of the write instead of being stored as
            // an empty string.
            val cleanBio = bioRaw?.trim()?.take(160)?.takeIf { it.isNotEmpty() }
            // The phone number is normalized first, then capped at 24 characters, and an empty
            // result is treated as absent.
            val cleanPhone = phoneNumberRaw?.let { UserSessionStore.normalizePhoneNumber(it) }?.take(24)?.takeIf { it.isNotEmpty() }

            val docRef = db(context).collection(COLLECTION_USERS).document(uid)
            val currentSnap = docRef.get().awaitTask()

            if (currentSnap.exists()) {
                // Update existing user record
                val updates = mutableMapOf<String, Any?>(
                    "username" to cleanUser,
                    "displayName" to cleanDisplay,
                    "phoneVerified" to phoneVerified,
                    "isOnline" to true,
                    "lastSeen" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // On update, a null bio or phone is simply not sent, so the stored value is kept
                // rather than cleared.
                if (cleanBio != null) updates["bio"] = cleanBio
                if (cleanPhone != null) updates["phoneNumber"] = cleanPhone

                docRef.update(updates.filterValues { it != null }).awaitTask()
            } else {
                // Create fresh user record
                val newUpdates = mapOf(
                    "userId" to uid,
                    "username" to cleanUser,
                    "displayName" to cleanDisplay,
                    "bio" to cleanBio,
                    "phoneNumber" to cleanPhone,
                    "phoneVerified" to phoneVerified,
                    "isOnline" to true,
                    "lastSeen" to FieldValue.serverTimestamp(),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // set replaces the whole document. Null bio and phone are filtered out, so a new
                // profile has no such fields. createdAt and userId are written only on this path.
                docRef.set(newUpdates.filterValues { it != null }).awaitTask()
            }

            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }
}
