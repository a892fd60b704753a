/*
 * Maps a list index to its item's content type through the given per-item function.
 */
package com.example.ui.screens

class OzaraHomeTabItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
