/*
 * Stand-in for Cloud Firestore, which no registry serves: an in-memory document store, one per
 * database id and process, that every user of the process shares as its "server". Writes apply at
 * once and atomically; snapshot listeners get the first result and every changed one on the main
 * thread; tasks come back complete. No security rules, offline cache or indexes.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val store = Store()
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String) = CollectionReference(this, checkPath(collectionPath, document = false))

    fun batch() = WriteBatch(this)

    /** Runs the function alone on the store; a failure in it or in its writes fails the task. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = synchronized(store) {
        try {
            val transaction = Transaction(this)
            val result = updateFunction.apply(transaction)
            store.commit(transaction.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic fun getInstance(): FirebaseFirestore = getInstance("(default)")

        @JvmStatic fun getInstance(database: String): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(database) { FirebaseFirestore() } }
    }
}

class FirebaseFirestoreSettings private constructor(val localCacheSettings: LocalCacheSettings?) {
    class Builder {
        var localCacheSettings: LocalCacheSettings? = null
        fun build() = FirebaseFirestoreSettings(localCacheSettings)
    }
}

interface LocalCacheSettings

class PersistentCacheSettings private constructor(val sizeBytes: Long) : LocalCacheSettings {
    class Builder {
        private var sizeBytes = 100L * 1024 * 1024
        fun setSizeBytes(sizeBytes: Long) = apply { this.sizeBytes = sizeBytes }
        fun build() = PersistentCacheSettings(sizeBytes)
    }
}

fun firestoreSettings(init: FirebaseFirestoreSettings.Builder.() -> Unit) =
    FirebaseFirestoreSettings.Builder().apply(init).build()

fun persistentCacheSettings(init: PersistentCacheSettings.Builder.() -> Unit) =
    PersistentCacheSettings.Builder().apply(init).build()

/** A change to one document: its old data (null: none) to its new data (null: deleted). */
internal class Write(val path: String, val change: (Map<String, Any?>?) -> Map<String, Any?>?)

internal class Store {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<Listener<*>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    @Synchronized fun read(path: String): Map<String, Any?>? = docs[path]

    @Synchronized fun collection(path: String) =
        docs.filterKeys { it.substringBeforeLast('/') == path }.toList()

    /** All writes apply, or none when one throws. */
    @Synchronized fun commit(writes: List<Write>) {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (w in writes) staged[w.path] = w.change(if (w.path in staged) staged[w.path] else docs[w.path])
        staged.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
        listeners.forEach { it.refresh() }
    }

    fun write(writes: List<Write>): Task<Void> = try {
        commit(writes)
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    @Synchronized fun <S> listen(snapshot: () -> S, listener: EventListener<S>): ListenerRegistration {
        val registration = Listener(snapshot, listener)
        listeners += registration
        registration.refresh()
        return ListenerRegistration {
            synchronized(this) { listeners -= registration }
            registration.removed = true
        }
    }

    private inner class Listener<S>(val snapshot: () -> S, val listener: EventListener<S>) {
        @Volatile var removed = false
        private var last: Any? = Unit

        fun refresh() {
            val next = snapshot()
            if (next == last) return
            last = next
            main.post { if (!removed) listener.onEvent(next, null) }
        }
    }
}

internal fun checkPath(path: String, document: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() } && (segments.size % 2 == 0) == document) {
        "Invalid ${if (document) "document" else "collection"} path: '$path'"
    }
    return path
}
