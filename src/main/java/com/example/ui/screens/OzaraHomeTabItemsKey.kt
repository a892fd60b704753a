/*
 * Turns a per-item key function into an index-based lookup; an out-of-range index throws.
 */
package com.example.ui.screens

class OzaraHomeTabItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
