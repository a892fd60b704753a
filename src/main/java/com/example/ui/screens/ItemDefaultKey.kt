/*
 * Key function that maps every item to null, whatever its value.
 */
package com.example.ui.screens

private object ItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
