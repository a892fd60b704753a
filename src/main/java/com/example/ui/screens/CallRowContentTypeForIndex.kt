/*
 * Gives the content type of the call record at an index by applying the per-record function to it.
 */
package com.example.ui.screens

import com.example.data.CallRecord

internal class CallRowContentTypeForIndex(
    private val contentType: (CallRecord) -> Any?,
    private val items: List<CallRecord>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
