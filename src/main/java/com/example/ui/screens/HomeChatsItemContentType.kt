/*
 * Turns a per-contact content-type function into an index-based one by looking up each index in
 * items, which must be in range.
 */
package com.example.ui.screens

import com.example.data.DeviceContactCandidate

internal class HomeChatsItemContentType(
    private val contentType: (DeviceContactCandidate) -> Any?,
    private val items: List<DeviceContactCandidate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
