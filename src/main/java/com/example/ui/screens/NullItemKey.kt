/*
 * Key selector that returns null for every item, whatever its value.
 */
package com.example.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
