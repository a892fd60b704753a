/*
 * Maps a list index to the key of the call record there; an index outside the list throws.
 */
package com.example.ui.screens

import com.example.data.CallRecord

internal class CallsListKeyForIndex(
    private val key: (CallRecord) -> Any,
    private val items: List<CallRecord>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
