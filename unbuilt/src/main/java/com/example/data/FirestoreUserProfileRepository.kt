/*
 * Turns a Firestore failure into a JSON error report and adapts Play Services Tasks to coroutines.
 * handleFirestoreError picks the most useful cause, adds the signed-in user's details, logs the
 * JSON and returns it. awaitTask suspends until the Task succeeds, fails or is cancelled.
 */
package com.example.data

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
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
