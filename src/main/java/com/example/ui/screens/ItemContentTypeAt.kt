/*
 * Turns a per-item content-type function into a lookup by index, reading items[index] on each
 * call.
 */
package com.example.ui.screens

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
