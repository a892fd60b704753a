/*
 * Lets callers pass a list index to a key selector that works on items.
 */
package com.example.ui.screens

// Maps a list index to the key of the item at that index.
class StatusViewerItemKey(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within items' bounds.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
