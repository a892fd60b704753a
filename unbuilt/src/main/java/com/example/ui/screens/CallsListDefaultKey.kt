/*
 * Key function that takes any value and always returns null.
 */
package com.example.ui.screens

internal object CallsListDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
