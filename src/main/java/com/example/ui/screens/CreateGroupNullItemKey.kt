/*
 * Supplies a key function that gives null for every item.
 */
package com.example.ui.screens

object CreateGroupNullItemKey : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = null
}
