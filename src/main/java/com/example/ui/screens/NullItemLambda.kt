/*
 * Returns null for every item and ignores its argument.
 */
package com.example.ui.screens

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
