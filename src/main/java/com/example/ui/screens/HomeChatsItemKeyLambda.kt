/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class HomeChatsItemKeyLambda(
    val key: (item: Any?) -> Any?,
    val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
