/*
 * Stand-in for Cloud Firestore's writes (see FirebaseFirestore.kt): set, set with merge, update by
 * field path, delete, the FieldValue sentinels, transactions (all reads before writes) and write
 * batches, the exception with its codes and the two mapping annotations.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED,
    }
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class ServerTimestamp

/** A sentinel that computes a field's new value from its old one when the write is applied. */
class FieldValue private constructor(internal val transform: (Any?) -> Any?) {
    companion object {
        private val DELETED = Any()
        private val deleteSentinel = FieldValue { DELETED }

        @JvmStatic fun delete() = deleteSentinel

        /**
         * The value is the device clock read when the write is applied, unlike Firestore, where
         * the server sets the time when the write is committed.
         */
        @JvmStatic fun serverTimestamp() = FieldValue { Timestamp.now() }

        @JvmStatic fun increment(l: Long) = FieldValue { old ->
            when (old) {
                is Long -> old + l
                is Number -> old.toDouble() + l
                else -> l
            }
        }

        @JvmStatic fun increment(l: Double) = FieldValue { old -> if (old is Number) old.toDouble() + l else l }

        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue {
            val added = normalize(elements.toList()) as List<*>
            return FieldValue { old ->
                added.fold((old as? List<*>).orEmpty()) { list, e -> if (list.any { compareValues(it, e) == 0 }) list else list + e }
            }
        }

        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue {
            val removed = normalize(elements.toList()) as List<*>
            return FieldValue { old -> (old as? List<*>).orEmpty().filter { e -> removed.none { compareValues(it, e) == 0 } } }
        }

        /** Writes [value] at [path] in [target]; a map value replaces the field unless [merge]. */
        @Suppress("UNCHECKED_CAST")
        internal fun put(target: MutableMap<String, Any?>, path: List<String>, value: Any?, merge: Boolean, deleteAllowed: Boolean) {
            val key = path[0]
            if (path.size > 1) {
                val child = (target[key] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
                put(child, path.drop(1), value, merge, deleteAllowed)
                target[key] = child
            } else if (value is FieldValue) {
                val result = value.transform(target[key])
                if (result !== DELETED) target[key] = result
                else if (deleteAllowed) target.remove(key)
                else throw IllegalArgumentException("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()")
            } else if (value is Map<*, *>) {
                val child = (target[key] as? Map<String, Any?>)?.takeIf { merge }?.toMutableMap() ?: mutableMapOf()
                value.forEach { (k, v) -> put(child, listOf(requireNotNull(k as? String)), v, merge, merge) }
                target[key] = child
            } else {
                target[key] = normalize(value)
            }
        }
    }
}

internal fun setWrite(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions?): Write {
    val merge = options?.merge == true
    return Write(ref.path) { old ->
        val target = old?.takeIf { merge }?.toMutableMap() ?: mutableMapOf()
        data.forEach { (k, v) -> FieldValue.put(target, listOf(k), v, merge, merge) }
        target
    }
}

internal fun updateWrite(ref: DocumentReference, data: Map<String, Any?>) = Write(ref.path) { old ->
    val target = old?.toMutableMap()
        ?: throw FirebaseFirestoreException("No document to update: ${ref.path}", FirebaseFirestoreException.Code.NOT_FOUND)
    data.forEach { (k, v) -> FieldValue.put(target, k.split('.'), v, merge = false, deleteAllowed = true) }
    target
}

internal fun fieldsAndValues(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> {
    require(more.size % 2 == 0) { "Missing value in call to update(): there must be an even number of arguments" }
    // Every extra key is cast to String here, so a FieldPath key fails in this stub, unlike
    // Firestore, which accepts either a String or a FieldPath in each pair.
    return mapOf(field to value) + more.toList().chunked(2).associate { (k, v) -> k as String to v }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = ArrayList<Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot {
        if (writes.isNotEmpty()) {
            throw FirebaseFirestoreException(
                "Firestore transactions require all reads to be executed before all writes.",
                FirebaseFirestoreException.Code.INVALID_ARGUMENT,
            )
        }
        return DocumentSnapshot(documentRef, firestore.store.read(documentRef.path))
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions? = null) =
        apply { writes += setWrite(documentRef, data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += updateWrite(documentRef, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?) =
        update(documentRef, fieldsAndValues(field, value, moreFieldsAndValues))

    fun delete(documentRef: DocumentReference) = apply { writes += Write(documentRef.path) { null } }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions? = null) =
        apply { writes += setWrite(documentRef, data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += updateWrite(documentRef, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?) =
        update(documentRef, fieldsAndValues(field, value, moreFieldsAndValues))

    fun delete(documentRef: DocumentReference) = apply { writes += Write(documentRef.path) { null } }

    /**
     * Nothing marks the batch as committed, so later writes and a second commit still go through
     * in this stub, unlike Firestore, which throws once commit() has been called.
     */
    fun commit(): Task<Void> = firestore.store.write(writes.toList())
}
