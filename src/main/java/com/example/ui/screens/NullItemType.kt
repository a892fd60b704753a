/*
 * Function object that maps every item, null included, to null.
 */
package com.example.ui.screens

private object NullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
