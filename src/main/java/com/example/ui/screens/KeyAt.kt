/*
 * Maps a list index to a key by applying the key selector to the item at that index; an
 * out-of-range index throws from the list lookup.
 */
package com.example.ui.screens

private class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
