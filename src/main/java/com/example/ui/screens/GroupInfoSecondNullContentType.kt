/*
 * Singleton fallback that gives every item a null content type, ignoring its argument.
 */
package com.example.ui.screens

// Default content type for lazy list items: none
private object GroupInfoSecondNullContentType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
