/*
 * Key function that returns null for every item, ignoring its value.
 */
package com.example.ui.screens

internal object HomeChatsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
