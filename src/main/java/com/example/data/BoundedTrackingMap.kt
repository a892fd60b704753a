/*
 * A size-capped string-to-boolean map that evicts its least recently accessed entry.
 */
package com.example.data

/**
 * The access-order constructor flag makes reads refresh recency, and returning true after a put
 * drops one eldest entry once size exceeds maxSize.
 */
class BoundedTrackingMap(private val maxSize: Int) : LinkedHashMap<String, Boolean>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: Map.Entry<String, Boolean>?): Boolean {
        return size > maxSize
    }
}
