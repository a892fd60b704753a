/*
 * Animates the lazy list to the given item index.
 */
package com.example.ui.screens

suspend fun scrollToItem(listState: androidx.compose.foundation.lazy.LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
