/*
 * Maps a list index to its item's content type through the supplied function.
 */
package com.example.ui.screens

internal class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
