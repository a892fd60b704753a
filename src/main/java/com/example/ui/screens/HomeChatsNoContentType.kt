/*
 * A content-type function that returns null for every contact, so all items share one type.
 */
package com.example.ui.screens

import com.example.data.DeviceContactCandidate

internal object HomeChatsNoContentType : (DeviceContactCandidate) -> Any? {
    override fun invoke(candidate: DeviceContactCandidate): Any? = null
}
