/*
 * Maps an index to a content type by applying contentType to the item at that index, reading the
 * list at call time.
 */
package com.example.ui.screens

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
