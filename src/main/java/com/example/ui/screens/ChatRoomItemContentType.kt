/*
 * Maps an index to the content type of the upload there, which may be null.
 */
package com.example.ui.screens

private class ChatRoomItemContentType(
    private val contentType: (PendingMediaUpload) -> Any?,
    private val items: List<PendingMediaUpload>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
