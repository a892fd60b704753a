/*
 * Content-type function that returns null for every item, whatever it receives.
 */
package com.example.ui.screens

internal object VaultItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
