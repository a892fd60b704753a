/*
 * Maps an index to the content type of its call record; an index outside the list throws.
 */
package com.example.ui.screens

import com.example.data.CallRecord

internal class CallsListContentTypeForIndex(
    private val contentType: (CallRecord) -> Any?,
    private val items: List<CallRecord>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
