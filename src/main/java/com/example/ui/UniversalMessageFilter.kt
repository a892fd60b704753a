/*
 * Drops messages whose id is in the deleted set, keeping the original order of the rest.
 */
package com.example.ui

import com.example.data.UniversalMessage

internal class UniversalMessageFilter : suspend (List<UniversalMessage>, Set<String>) -> List<UniversalMessage> {
    override suspend operator fun invoke(messages: List<UniversalMessage>, deleted: Set<String>): List<UniversalMessage> {
        return messages.filter { it.id !in deleted }
    }
}
