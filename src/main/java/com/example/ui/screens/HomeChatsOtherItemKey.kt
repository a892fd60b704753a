/*
 * Maps a list index to the key that key computes for that item.
 */
package com.example.ui.screens

internal class HomeChatsOtherItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
