/*
 * Default content-type selector that returns null for every item given.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

object HomeChatsDefaultContentTypeLambda : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
