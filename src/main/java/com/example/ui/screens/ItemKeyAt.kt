/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.example.ui.screens

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
