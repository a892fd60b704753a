/*
 * Stand-in for Cloud Firestore's references and queries (see FirebaseFirestore.kt): collections,
 * documents and their sub-collections; equality, array-contains and in filters, ordering and
 * limits with Firestore's rules (a document without an ordered field is left out, ties go by id).
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic fun merge() = SetOptions(true)
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        order: Pair<String, Direction>? = null,
        limit: Long = this.limit,
    ) = Query(firestore, collectionPath, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit)

    private fun where(field: String, test: (Any?) -> Boolean) =
        copy(filter = { data -> lookup(data, field).let { it !== MISSING && test(it) } })

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = normalize(value)
        return where(field) { compareValues(it, wanted) == 0 }
    }

    fun whereArrayContains(field: String, value: Any?): Query {
        val wanted = normalize(value)
        return where(field) { v -> v is List<*> && v.any { compareValues(it, wanted) == 0 } }
    }

    fun whereIn(field: String, values: List<Any?>): Query {
        // Only an empty list is refused here; Firestore also caps how many values an 'in' filter
        // may take and rejects a longer list, which this stub accepts.
        require(values.isNotEmpty()) { "Invalid Query. A non-empty array is required for 'in' filters." }
        val wanted = values.map(::normalize)
        return where(field) { v -> wanted.any { compareValues(v, it) == 0 } }
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(order = field to direction)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return copy(limit = limit)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = firestore.store.listen(::run, listener)

    private fun run(): QuerySnapshot {
        val tieDirection = orders.lastOrNull()?.second ?: Direction.ASCENDING
        val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((field, direction) in orders) {
                val c = compareValues(lookup(a.second, field), lookup(b.second, field))
                if (c != 0) return@Comparator if (direction == Direction.ASCENDING) c else -c
            }
            val c = a.first.compareTo(b.first)
            if (tieDirection == Direction.ASCENDING) c else -c
        }
        val matches = firestore.store.collection(collectionPath)
            .filter { (_, data) -> filters.all { it(data) } && orders.all { lookup(data, it.first) !== MISSING } }
            .sortedWith(comparator)
            .take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        return QuerySnapshot(matches.map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')

    fun document(documentPath: String) = DocumentReference(firestore, checkPath("$path/$documentPath", document = true))
}

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, checkPath("$path/$collectionPath", document = false))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.store.read(path)))

    fun set(data: Map<String, Any?>): Task<Void> = firestore.store.write(listOf(setWrite(this, data, null)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        firestore.store.write(listOf(setWrite(this, data, options)))

    /** Keys are field paths ("a.b"); the document must exist. */
    fun update(data: Map<String, Any?>): Task<Void> = firestore.store.write(listOf(updateWrite(this, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(fieldsAndValues(field, value, moreFieldsAndValues))

    fun delete(): Task<Void> = firestore.store.write(listOf(Write(path) { null }))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) =
        firestore.store.listen({ DocumentSnapshot(this, firestore.store.read(path)) }, listener)

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = path
}
