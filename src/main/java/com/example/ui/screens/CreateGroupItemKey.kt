/*
 * Looks up items at index and passes that item to the supplied key function, so an out-of-range
 * index throws.
 */
package com.example.ui.screens

/** Maps a LazyColumn index to the key of the item at that position. */
class CreateGroupItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
