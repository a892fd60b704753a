/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.ui.screens

internal object CallRowDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
