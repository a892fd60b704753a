/*
 * Function object that passes only the item's id to onToggleFavorite when invoked.
 */
package com.example.ui.screens

class StickerFavoriteToggle(
    private val onToggleFavorite: (id: String) -> Unit,
    private val item: RichStickerPackItem
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(item.id)
    }
}
