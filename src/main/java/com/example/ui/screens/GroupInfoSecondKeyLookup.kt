/*
 * Adapts a per-item key function to index-based lookup; an out-of-range index throws.
 */
package com.example.ui.screens

// Maps a lazy list index to the key of the item at that index
private class GroupInfoSecondKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
