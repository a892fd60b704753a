/*
 * Content-type function that returns null for every item.
 */
package com.example.ui.screens

internal object DefaultContentTypeLambda : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
