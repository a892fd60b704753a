/*
 * Content-type function that returns null for every item it is given.
 */
package com.example.ui.screens

object HomeChatsNullContentType :
    (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
