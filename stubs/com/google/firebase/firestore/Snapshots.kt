/*
 * Stand-in for Cloud Firestore's snapshots (see FirebaseFirestore.kt): typed field reads with dotted
 * paths, Firestore's value order and types (whole numbers as Long, dates as Timestamp), and
 * toObject, which fills a class that has a no-argument constructor (a Kotlin class whose
 * properties all have defaults) field by field from the document.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Date

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    fun exists() = data != null

    fun contains(field: String) = lookup(data, field) !== MISSING

    fun get(field: String): Any? = lookup(data, field).takeUnless { it === MISSING }

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getTimestamp(field: String, behavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE): Timestamp? = typed(field)

    fun <T> toObject(valueType: Class<T>, behavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE): T? =
        data?.let { toObject(it, valueType) }

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.data == data

    override fun hashCode() = reference.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size() = documents.size

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }

    override fun iterator() = documents.iterator()

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents

    override fun hashCode() = documents.hashCode()
}

internal val MISSING = Any()

internal fun lookup(data: Map<String, Any?>?, fieldPath: String): Any? {
    var value: Any? = data ?: return MISSING
    for (key in fieldPath.split('.')) {
        val map = value as? Map<*, *> ?: return MISSING
        if (!map.containsKey(key)) return MISSING
        value = map[key]
    }
    return value
}

/** The stored form of a value: whole numbers as Long, fractions as Double, dates as Timestamp. */
internal fun normalize(value: Any?): Any? = when (value) {
    null, is Boolean, is String, is Long, is Double, is Timestamp, is DocumentReference -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Enum<*> -> value.name
    is Map<*, *> -> value.entries.associate { (k, v) -> requireNotNull(k as? String) { "Map keys must be strings" } to normalize(v) }
    is Collection<*> -> value.map { require(it !is FieldValue) { "FieldValues are not supported inside arrays" }; normalize(it) }
    is Array<*> -> normalize(value.toList())
    else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
}

/**
 * NaN falls in with the numbers here, and Double.compareTo sorts it after all of them; Firestore
 * sorts NaN before every other number.
 */
private fun typeOrder(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is DocumentReference -> 5
    is List<*> -> 6
    else -> 7
}

/** Firestore's order: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
internal fun compareValues(a: Any?, b: Any?): Int {
    val byType = typeOrder(a).compareTo(typeOrder(b))
    if (byType != 0) return byType
    // Strings compare by UTF-16 code units here, whereas Firestore orders them by their UTF-8
    // bytes; the two disagree only between characters above U+FFFF and those from U+E000 to
    // U+FFFF.
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
        is List<*> -> {
            val other = b as List<*>
            a.zip(other).map { (x, y) -> compareValues(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(other.size)
        }
        is Map<*, *> -> compareValues(flatten(a), flatten(b as Map<*, *>))
        else -> 0
    }
}

private fun flatten(map: Map<*, *>) = map.entries.sortedBy { it.key as String }.flatMap { listOf(it.key, it.value) }

private fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T {
    val obj = try {
        type.getDeclaredConstructor().newInstance()
    } catch (e: NoSuchMethodException) {
        throw RuntimeException("Could not deserialize object. Class ${type.name} does not define a no-argument constructor.")
    }
    var c: Class<*>? = type
    while (c != null && c != Any::class.java) {
        for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || !data.containsKey(f.name)) continue
            val value = convert(data[f.name], f.type, f.genericType, f.name) ?: if (f.type.isPrimitive) continue else null
            f.isAccessible = true
            f.set(obj, value)
        }
        c = c.superclass
    }
    return obj
}

private fun convert(value: Any?, type: Class<*>, generic: java.lang.reflect.Type, field: String): Any? {
    if (value == null || type == Any::class.java) return value
    fun fail(): Nothing = throw RuntimeException(
        "Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${type.simpleName} (found in field '$field')",
    )
    return when {
        type == String::class.java -> value as? String ?: fail()
        type.isOf(Boolean::class) -> value as? Boolean ?: fail()
        type.isOf(Long::class) -> (value as? Number ?: fail()).toLong()
        type.isOf(Int::class) -> (value as? Number ?: fail()).toInt()
        type.isOf(Double::class) -> (value as? Number ?: fail()).toDouble()
        type.isOf(Float::class) -> (value as? Number ?: fail()).toFloat()
        type == Timestamp::class.java -> value as? Timestamp ?: fail()
        type == Date::class.java -> (value as? Timestamp ?: fail()).toDate()
        type.isEnum -> type.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail()
        List::class.java.isAssignableFrom(type) -> {
            val element = (generic as? ParameterizedType)?.actualTypeArguments?.get(0) as? Class<*>
            (value as? List<*> ?: fail()).map { if (element == null) it else convert(it, element, element, field) }
        }
        Map::class.java.isAssignableFrom(type) -> value as? Map<*, *> ?: fail()
        value is Map<*, *> -> @Suppress("UNCHECKED_CAST") toObject(value as Map<String, Any?>, type)
        type.isInstance(value) -> value
        else -> fail()
    }
}

private fun Class<*>.isOf(k: kotlin.reflect.KClass<*>) = this == k.javaObjectType || this == k.javaPrimitiveType
