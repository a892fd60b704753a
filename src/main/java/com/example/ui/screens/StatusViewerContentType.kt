/*
 * Lets callers pass a list index to a content-type selector that works on items.
 */
package com.example.ui.screens

// Maps a list index to the content type of the item at that index.
class StatusViewerContentType(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
