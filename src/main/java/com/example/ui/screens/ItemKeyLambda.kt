/*
 * Turns an index into key(items[index]); an index outside the list throws.
 */
package com.example.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
