/*
 * Turns a list index into a content type via contentType(items[index]); index must be in range.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class HomeChatsItemContentTypeLambda(
    val contentType: (item: Any?) -> Any?,
    val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
