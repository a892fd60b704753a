/*
 * Content-type function that returns null for every item.
 */
package com.example.ui.screens

object ForwardToSheetNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
