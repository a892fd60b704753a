/*
 * Turns a per-record key function into an index lookup over the list; an out-of-range index
 * throws.
 */
package com.example.ui.screens

import com.example.data.CallRecord

internal class CallRowKeyForIndex(
    private val key: (CallRecord) -> Any,
    private val items: List<CallRecord>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
