/*
 * Turns a list index into a key by applying key to that item.
 */
package com.example.ui.screens

class HomeChatsItemKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
