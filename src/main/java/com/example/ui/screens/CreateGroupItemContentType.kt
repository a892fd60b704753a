/*
 * Returns whatever the supplied content-type function gives for the item at index.
 */
package com.example.ui.screens

class CreateGroupItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
