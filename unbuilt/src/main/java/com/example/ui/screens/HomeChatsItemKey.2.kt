/*
 * Turns a per-contact key function into an index-based one by looking up each index in items.
 */
package com.example.ui.screens

import com.example.data.DeviceContactCandidate

internal class HomeChatsItemKey(
    private val key: (DeviceContactCandidate) -> Any,
    private val items: List<DeviceContactCandidate>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
