/*
 * Second index-to-key adapter: applies key to items[index] for the given position.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class HomeChatsSecondItemKeyLambda(
    val key: (item: Any?) -> Any?,
    val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
