/*
 * The chat room's sheets and viewers: attach menu, stickers and GIFs, share contact, poll, schedule,
 * message actions, forward, wallpaper, photo and video before sending, and the photo, video and
 * voice-note viewers.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.audio.GlobalAudioPlaybackState
import com.example.audio.GlobalAudioPlayer
import com.example.audio.GlobalAudioTrack
import com.example.data.BusinessProductItem
import com.example.data.ChatRoom
import com.example.data.ChatWallpaperOption
import com.example.data.DecryptedChatMessage
import com.example.data.EncryptedMessage
import com.example.data.FeatureStateSnapshot
import com.example.data.UserPublic
import com.example.storage.DeviceVaultManager
import com.example.ui.components.MobiGifCard
import com.example.ui.components.MobiMediaCatalog
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps every sheet and dialog in this file: a rounded dialog card with a bold title above the
 * caller's content. Closing the dialog from outside calls onDismiss, and the content is laid out
 * as a column.
 */
@Composable
internal fun SheetDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            // The whole column scrolls, so long content stays reachable. Because of this scroll,
            // every LazyColumn placed inside needs a bounded height, which is why those lists use
            // heightIn(max = …).
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                content()
            }
        }
    }
}

/**
 * A full-width tappable text row. The vertical padding gives each choice a larger touch target
 * than the text alone.
 */
@Composable
private fun SheetRow(label: String, onClick: () -> Unit) =
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp))

/**
 * Business choices are appended after the ten fixed entries. onChoose receives the label string
 * itself, so the caller must match these exact texts to decide what to open.
 */
@Composable
internal fun AttachSheet(onDismiss: () -> Unit, businessChoices: List<String> = emptyList(), onChoose: (String) -> Unit) = SheetDialog("Attach", onDismiss) {
    (listOf("Document", "Camera", "Album", "Audio", "Video", "Record video", "Contact", "Poll", "Stickers & GIFs", "Schedule message") + businessChoices)
        .forEach { SheetRow(it) { onChoose(it) } }
}

/** A product of the business catalogue and a quantity, for an order. */
@Composable
internal fun OrderDialog(catalog: List<BusinessProductItem>, onDismiss: () -> Unit, onSend: (BusinessProductItem, Int) -> Unit) = SheetDialog("Order", onDismiss) {
    // The first catalogue item starts selected. The choice is held in remembered state, so it
    // survives recomposition but not leaving the dialog.
    var picked by remember { mutableStateOf(catalog.first()) }
    var quantity by remember { mutableStateOf("1") }
    catalog.forEach { item ->
        Row(Modifier.fillMaxWidth().clickable { picked = item }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(picked == item, { picked = item })
            Text("${item.title} • ${item.priceText} ${item.currency}")
        }
    }
    // Every non-digit character is stripped as the user types. For example, "1a2" becomes "12", so
    // the field only ever holds digits or nothing.
    OutlinedTextField(quantity, { quantity = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Quantity") }, singleLine = true)
    // The button is enabled only when the text parses to an Int above zero. Because of that,
    // toInt() in onClick only runs on a value that already parsed. An empty field, "0" or a number
    // too large for Int gives a disabled button.
    Button(onClick = { onSend(picked, quantity.toInt()) }, Modifier.align(Alignment.End), enabled = (quantity.toIntOrNull() ?: 0) > 0) { Text("Send order") }
}

/** One of the business profile's payment numbers or links ([methods]: provider to number or link), and an amount. */
@Composable
internal fun PaymentLinkDialog(methods: List<Pair<String, String>>, onDismiss: () -> Unit, onSend: (String, String, String) -> Unit) = SheetDialog("Payment link", onDismiss) {
    // The first method starts selected. The radio match compares whole pairs, so two methods with
    // the same provider and number count as the same choice.
    var picked by remember { mutableStateOf(methods.first()) }
    var amount by remember { mutableStateOf("") }
    methods.forEach { method ->
        Row(Modifier.fillMaxWidth().clickable { picked = method }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(picked == method, { picked = method })
            Text("${method.first}: ${method.second}")
        }
    }
    OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), label = { Text("Amount") }, singleLine = true)
    // The amount is sent trimmed, and blank input disables the button. Any non-blank text passes,
    // with no numeric check, and reaches onSend as provider, number or link, and amount.
    Button(onClick = { onSend(picked.first, picked.second, amount.trim()) }, Modifier.align(Alignment.End), enabled = amount.isNotBlank()) { Text("Send payment link") }
}

@Composable
internal fun StickerGifSheet(
    featureState: FeatureStateSnapshot,
    onSendSticker: (id: String, label: String, payload: String?) -> Unit,
    onSendGif: (id: String, label: String) -> Unit,
    onToggleFavorite: (id: String) -> Unit,
    onAddCustomSticker: (label: String, imageB64: String) -> Unit,
    onDismiss: () -> Unit,
) = SheetDialog("Stickers & GIFs", onDismiss) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableIntStateOf(0) }
    // Lets the user pick any image with GetContent. A cancelled pick gives a null uri, and nothing
    // happens.
    val stickerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            scope.launch {
                // Compression runs on the IO dispatcher, and the result comes back before
                // onAddCustomSticker is called. A null result adds no sticker. Every sticker added
                // this way gets the same label. The scope belongs to this composition, so leaving
                // the sheet cancels a compression still in progress.
                withContext(Dispatchers.IO) { DeviceVaultManager.compressPickedAvatarB64(context, it) }?.let { b64 -> onAddCustomSticker("My sticker", b64) }
            }
        }
    }
    // The tab index picks the content below: 0 shows stickers, 1 shows GIFs, and any other index
    // shows the user's own stickers.
    TabRow(tab) { listOf("Stickers", "GIFs", "Mine").forEachIndexed { i, t -> Tab(tab == i, { tab = i }, text = { Text(t) }) } }
    // Capped at 420 dp so the lazy list can sit inside SheetDialog's scrolling column.
    LazyColumn(Modifier.heightIn(max = 420.dp)) {
        when (tab) {
            0 -> {
                // Recent ids come first, then favourites, and distinct keeps each id's first
                // occurrence. For example, recent [a, b] and favourites [b, c] give [a, b, c]. Ids
                // not found in the sticker catalogue are dropped.
                val quick = (featureState.recentStickerIds + featureState.favoriteStickerIds).distinct()
                    .mapNotNull { id -> OliOtyaStickerCatalog.allStickers.firstOrNull { it.id == id } }
                // The quick-access row is shown only when at least one id resolved to a catalogue
                // sticker.
                if (quick.isNotEmpty()) item {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        quick.forEach { Text(it.emojiOrGlyph, fontSize = 30.sp, modifier = Modifier.clickable(onClick = StickerSendAction(onSendSticker, it, onDismiss)).padding(6.dp)) }
                    }
                }
                item {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        MobiMediaCatalog.stickers.forEach {
                            Text(it.emoji, fontSize = 30.sp, modifier = Modifier.clickable(onClick = StickerSendWithLabel(onSendSticker, it.id, "${it.emoji} ${it.label}", onDismiss)).padding(6.dp))
                        }
                    }
                }
                // Catalogue ids are the lazy keys, so they must be distinct; LazyColumn rejects
                // repeated keys.
                items(OliOtyaStickerCatalog.allStickers, key = { it.id }) { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { StickerStoreRowContent(item, onSendSticker, onDismiss)() }
                        IconButton(onClick = StickerFavoriteToggle(onToggleFavorite, item)) {
                            // The favourite state is read from the snapshot on every
                            // recomposition. The star changes after onToggleFavorite updates
                            // featureState, not from local state.
                            val fav = item.id in featureState.favoriteStickerIds
                            Icon(if (fav) Icons.Filled.Star else Icons.Filled.StarBorder, if (fav) "Unfavourite" else "Favourite")
                        }
                    }
                }
            }
            // A tap sends the GIF's id with its caption as the label. GifSendAction receives
            // onDismiss as well.
            1 -> items(MobiMediaCatalog.gifs, key = { it.id }) { gif ->
                Column(Modifier.fillMaxWidth().clickable(onClick = GifSendAction(onSendGif, gif.id, gif.caption, onDismiss)).padding(vertical = 6.dp)) {
                    MobiGifCard(gif, Modifier.fillMaxWidth().height(90.dp))
                    GifLabelText(gif.caption)()
                }
            }
            else -> {
                item { TextButton(onClick = { stickerPicker.launch("image/*") }) { Text("+ New sticker from a photo") } }
                // Custom stickers are keyed by their id. Each image is decoded once per imageB64
                // string and reused across recompositions.
                items(featureState.customStickers, key = { it.id }) { sticker ->
                    val image = remember(sticker.imageB64) { decodeMediaBitmap(sticker.imageB64) }
                    Row(Modifier.fillMaxWidth().clickable(onClick = CustomStickerSendAction(onSendSticker, sticker, onDismiss)).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // If the Base64 does not decode to a bitmap, the row shows only the label.
                        image?.let { Image(it, sticker.label, Modifier.size(64.dp)) }
                        Text(sticker.label, Modifier.padding(start = 12.dp))
                    }
                }
            }
        }
    }
}

@Composable
internal fun ShareContactSheet(contacts: List<UserPublic>, onDismiss: () -> Unit, onSendContact: (UserPublic) -> Unit) = SheetDialog("Share contact", onDismiss) {
    // The notice appears above the list when there are no contacts. The list still renders, but it
    // is empty.
    if (contacts.isEmpty()) Text("No contacts on OZARA+ yet")
    LazyColumn(Modifier.heightIn(max = 420.dp)) {
        // The key is userId, so the contacts list must not repeat a user. Each row's tap passes
        // that whole UserPublic to onSendContact.
        items(contacts, key = { it.userId }) { Box(Modifier.clickable(onClick = SendContactCallback(onSendContact, it))) { ShareContactRow(it) } }
    }
}

@Composable
internal fun PollDialog(onDismiss: () -> Unit, onSend: (String, List<String>, Boolean) -> Unit) = SheetDialog("Poll", onDismiss) {
    var question by remember { mutableStateOf("") }
    // A new poll starts with two empty option fields.
    val options = remember { mutableStateListOf("", "") }
    var multiple by remember { mutableStateOf(false) }
    OutlinedTextField(question, { question = it }, Modifier.fillMaxWidth().testTag("poll_question"), label = { Text("Question") })
    options.forEachIndexed { i, option ->
        OutlinedTextField(option, { options[i] = it }, Modifier.fillMaxWidth().testTag("poll_option_$i"), label = { Text("Option ${i + 1}") }, singleLine = true)
    }
    // The add button disappears once there are 8 options, so a poll has between 2 and 8 fields.
    if (options.size < 8) TextButton(onClick = { options += "" }) { Text("+ Add option") }
    Row(verticalAlignment = Alignment.CenterVertically) { Text("Allow several answers", Modifier.weight(1f)); Switch(multiple, { multiple = it }) }
    // The question and every option field are passed exactly as typed, blanks included, together
    // with the several-answers flag.
    Button(onClick = { onSend(question, options.toList(), multiple) }, Modifier.align(Alignment.End)) { Text("Send poll") }
}

/** A text and a delay: for scheduling a message (or, with no text field, a reminder). */
@Composable
internal fun MinutesDialog(title: String, initialText: String?, onDismiss: () -> Unit, onPick: (String, Long) -> Unit) = SheetDialog(title, onDismiss) {
    // A null initialText means reminder mode: no text field is shown, and text stays empty.
    var text by remember { mutableStateOf(initialText.orEmpty()) }
    if (initialText != null) OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Message") })
    // Delays are given in minutes. "Tomorrow" is 1440 minutes, which is 24 hours from now, not a
    // set time of day.
    listOf(15L to "In 15 minutes", 60L to "In 1 hour", 1440L to "Tomorrow").forEach { (minutes, label) ->
        SheetRow(label) { if (initialText == null || text.isNotBlank()) onPick(text, minutes) }
    }
}

@Composable
internal fun MessageActionsSheet(
    target: DecryptedChatMessage,
    me: UserPublic,
    chat: ChatRoom,
    starredMessageIds: Set<String>,
    onDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onStar: () -> Unit,
    onPin: () -> Unit,
    onEdit: (String) -> Unit,
    onRemind: (Long) -> Unit,
    onSave: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
) {
    val raw = target.raw
    // A non-null value switches the sheet into edit mode and holds the draft text. Null means the
    // sheet is not editing.
    var editing by remember { mutableStateOf<String?>(null) }
    var reminding by remember { mutableStateOf(false) }
    // Turns an action into a click handler that runs the action and then closes the sheet. For
    // example, done(onReply) calls onReply and then onDismiss.
    val done: (() -> Unit) -> () -> Unit = { action -> { action(); onDismiss() } }
    when {
        // The modes are checked in order: edit first, then reminder, then the action menu. Only
        // one dialog shows at a time.
        editing != null -> SheetDialog("Edit message", onDismiss) {
            OutlinedTextField(editing!!, { editing = it }, Modifier.fillMaxWidth().testTag("edit_message_text"))
            // The edited text is sent trimmed. Save stays disabled while the draft is blank,
            // including when the original plaintext was empty.
            Button(onClick = done { onEdit(editing!!.trim()) }, enabled = editing!!.isNotBlank(), modifier = Modifier.align(Alignment.End)) { Text("Save") }
        }
        // The text argument is unused here, since reminder mode has no field. Only the chosen
        // minutes reach onRemind, and then the sheet closes.
        reminding -> MinutesDialog("Remind me", null, onDismiss) { _, minutes -> onRemind(minutes); onDismiss() }
        else -> SheetDialog("Message", onDismiss) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each reaction sends its emoji string and closes the sheet.
                listOf("👍", "❤️", "😂", "😮", "😢", "🙏").forEach { Text(it, fontSize = 26.sp, modifier = Modifier.clickable(onClick = done { onReact(it) }).padding(4.dp)) }
            }
            HorizontalDivider()
            val mine = raw.senderId == me.userId
            val media = raw.messageType in setOf("IMAGE", "VIDEO", "AUDIO", "FILE")
            SheetRow("Reply", done(onReply))
            // View-once messages can't be forwarded, whether they carry the flag or the
            // VIEW_ONCE_PHOTO type.
            if (!raw.viewOnce && raw.messageType != "VIEW_ONCE_PHOTO") SheetRow("Forward", done(onForward))
            SheetRow(if (raw.id in starredMessageIds) "Unstar" else "Star", done(onStar))
            SheetRow(if (chat.pinnedMessageId == raw.id) "Unpin" else "Pin", done(onPin))
            // Only the sender's own TEXT messages can be edited. Tapping Edit switches to edit
            // mode, seeded with the decrypted text, and does not close the sheet.
            if (mine && raw.messageType == "TEXT") SheetRow("Edit") { editing = target.plaintext }
            // This also switches mode instead of closing, so the minutes dialog replaces the menu.
            SheetRow("Remind me") { reminding = true }
            if (media) SheetRow("Save to phone", done(onSave))
            SheetRow("Delete for me", done(onDeleteForMe))
            // Deleting for everyone is offered only on messages this user sent.
            if (mine) SheetRow("Delete for everyone", done(onDeleteForEveryone))
        }
    }
}

@Composable
internal fun ForwardToSheet(
    chats: List<ChatRoom>,
    myUserId: String,
    userMap: Map<String, UserPublic>,
    onDismiss: () -> Unit,
    onForward: (List<String>, Boolean) -> Unit,
) = SheetDialog("Forward to", onDismiss) {
    // This selection list is shared with ForwardToSheetItem, whose rows read and change it. The
    // button below sends its contents.
    val selectedChatIds = remember { mutableStateListOf<String>() }
    // The universal room is a separate toggle, not one of the chat ids in the selection.
    var universal by remember { mutableStateOf(false) }
    val sheetFg = MaterialTheme.colorScheme.onSurface
    val row = ForwardToSheetItem(chats, myUserId, selectedChatIds, userMap, sheetFg)
    LazyColumn(Modifier.heightIn(max = 380.dp)) {
        item {
            Row(Modifier.fillMaxWidth().clickable { universal = !universal }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Universal room", Modifier.weight(1f), color = sheetFg, fontSize = 16.sp)
                ForwardCircleCheck(universal)
            }
        }
        // Rows are built by index and keyed by chat id, so chat ids must be unique.
        items(chats.size, key = { chats[it].id }) { row(this, it) }
    }
    // Forwarding is enabled when at least one chat is selected or the universal room is on.
    Button(onClick = { onForward(selectedChatIds.toList(), universal) }, enabled = selectedChatIds.isNotEmpty() || universal, modifier = Modifier.align(Alignment.End)) {
        Text("Forward")
    }
}

@Composable
internal fun WallpaperDialog(onDismiss: () -> Unit, onPickPhoto: () -> Unit, onSelect: (ChatWallpaperOption?) -> Unit) = SheetDialog("Chat wallpaper", onDismiss) {
    // Lists every wallpaper option. A tap passes that option to onSelect through
    // WallpaperSelectAction.
    ChatWallpaperOption.entries.forEach { wp ->
        Row(Modifier.fillMaxWidth().clickable(onClick = WallpaperSelectAction(onSelect, wp)).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The swatch shows the option's dark background colour, whatever theme is in use.
            Box(Modifier.size(28.dp).background(Color(wp.darkBgHex), RoundedCornerShape(6.dp)))
            Text(wp.label, Modifier.padding(start = 12.dp))
        }
    }
    SheetRow("Choose a photo", onPickPhoto)
    // Null stands for the default wallpaper. Choosing a photo is left entirely to onPickPhoto.
    SheetRow("Reset to default") { onSelect(null) }
}

/** A photo before sending: draw on it, caption it, send it once-viewable. */
@Composable
internal fun PhotoSendDialog(bytes: ByteArray, allowViewOnce: Boolean, onDismiss: () -> Unit, onSend: (ByteArray, String, Boolean) -> Unit) {
    // Decoded only for display. If the bytes aren't a decodable image, the box stays black, but
    // drawing still works.
    val image = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
    // Finished strokes, each a list of touch points in box pixels. The last one is removed by
    // Undo.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // Holds the stroke in progress until it is finished. The canvas draws it together with the
    // finished strokes.
    val activeStroke = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // The box's measured pixel size. mergeStrokes needs it to map touch points onto the bitmap.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    var caption by remember { mutableStateOf("") }
    var viewOnce by remember { mutableStateOf(false) }
    SheetDialog("Send photo", onDismiss) {
        // detectPhotoStrokes fills activeStroke and strokes. Keying pointerInput on Unit keeps the
        // same gesture handler across recompositions, since it writes into state objects rather
        // than capturing values.
        Box(Modifier.fillMaxWidth().height(220.dp).background(Color.Black).onSizeChanged { boxSize = it }.pointerInput(Unit) { detectPhotoStrokes(activeStroke, strokes) }) {
            image?.let { Image(it, "Photo", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            Canvas(Modifier.fillMaxSize()) {
                (strokes + listOf(activeStroke.value)).filter { it.size > 1 }.forEach { pts ->
                    drawPath(Path().apply { moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) } }, Color.Red, style = Stroke(8f))
                }
            }
        }
        if (strokes.isNotEmpty()) TextButton(onClick = { strokes.removeAt(strokes.lastIndex) }) { Text("Undo drawing") }
        OutlinedTextField(caption, { caption = it }, Modifier.fillMaxWidth(), label = { Text("Caption") })
        if (allowViewOnce) Row(verticalAlignment = Alignment.CenterVertically) { Text("View once", Modifier.weight(1f)); Switch(viewOnce, { viewOnce = it }) }
        // Strokes are burned into the image only when Send is tapped. Sending with no strokes
        // passes the original bytes unchanged.
        Button(onClick = { onSend(mergeStrokes(bytes, strokes, boxSize), caption.trim(), viewOnce) }, Modifier.align(Alignment.End)) { Text("Send") }
    }
}

/** Draws the strokes (made over the photo as shown, fitted in [box]) into the photo itself. */
private fun mergeStrokes(bytes: ByteArray, strokes: List<List<Offset>>, box: IntSize): ByteArray {
    // Decodes the image into a mutable ARGB_8888 copy, because android.graphics.Canvas can only
    // draw into a mutable bitmap.
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.copy(Bitmap.Config.ARGB_8888, true)
    // Returns the original bytes when there is nothing to draw, when the box was never measured,
    // or when the image doesn't decode.
    if (strokes.isEmpty() || box.width == 0 || bmp == null) return bytes
    // Repeats ContentScale.Fit: the smaller of the two ratios. For a 1080×660 box and a 2000×1000
    // photo, scale = min(0.54, 0.66) = 0.54.
    val scale = minOf(box.width / bmp.width.toFloat(), box.height / bmp.height.toFloat())
    // Letterbox offsets of the fitted image inside the box. In the same example, dx = (1080 −
    // 1080) / 2 = 0 and dy = (660 − 540) / 2 = 60.
    val dx = (box.width - bmp.width * scale) / 2
    val dy = (box.height - bmp.height * scale) / 2
    // The width is divided by scale so the burned line matches the 8-pixel on-screen stroke. At
    // scale 0.54 it is about 14.8 bitmap pixels.
    val paint = Paint().apply { color = android.graphics.Color.RED; strokeWidth = 8f / scale; strokeCap = Paint.Cap.ROUND; isAntiAlias = true }
    val canvas = android.graphics.Canvas(bmp)
    // Each touch point becomes bitmap coordinates as (p − offset) / scale. In the example, box
    // point (540, 330) maps to (1000, 500). zipWithNext draws each consecutive segment, so a
    // one-point stroke draws nothing.
    strokes.forEach { pts -> pts.zipWithNext { a, b -> canvas.drawLine((a.x - dx) / scale, (a.y - dy) / scale, (b.x - dx) / scale, (b.y - dy) / scale, paint) } }
    // The result is always re-encoded as JPEG at quality 90, whatever the input format was.
    return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

@Composable
internal fun VideoSendDialog(video: DeviceVaultManager.PickedVideoOrMovie, onDismiss: () -> Unit, onSend: (String) -> Unit) = SheetDialog("Send video", onDismiss) {
    // The thumbnail is decoded once per Base64 string. If it fails to decode, the image is left
    // out.
    val thumb = remember(video.thumbnailB64) { decodeMediaBitmap(video.thumbnailB64) }
    var caption by remember { mutableStateOf("") }
    thumb?.let { Image(it, video.fileName, Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Crop) }
    // Duration is shown as minutes and zero-padded seconds. For example, 125 seconds gives " ·
    // 2:05", and a null duration adds nothing.
    Text(video.fileName + (video.durationSec?.let { " · ${it / 60}:%02d".format(it % 60) } ?: ""))
    OutlinedTextField(caption, { caption = it }, Modifier.fillMaxWidth(), label = { Text("Caption") })
    // Only the trimmed caption is passed on; the picked video itself stays with the caller.
    Button(onClick = { onSend(caption.trim()) }, Modifier.align(Alignment.End)) { Text("Send") }
}

@Composable
private fun FullscreenViewer(title: String, onClose: () -> Unit, onSave: () -> Unit, content: @Composable () -> Unit) {
    // Turning off the platform default width lets the dialog fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Content is placed first, so the top bar drawn after it sits on top of it in the Box.
            content()
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
                Text(title, color = Color.White, modifier = Modifier.weight(1f))
                TextButton(onClick = onSave) { Text("Save", color = Color.White) }
            }
        }
    }
}

@Composable
internal fun PhotoViewer(title: String, bytes: ByteArray, onClose: () -> Unit, onSave: () -> Unit) = FullscreenViewer(title, onClose, onSave) {
    // Decoded once per byte array. If decoding fails, the screen stays black behind the bar.
    val image = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
    image?.let { Image(it, title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
}

@Composable
internal fun VideoViewer(title: String, file: File, onClose: () -> Unit, onSave: () -> Unit) = FullscreenViewer(title, onClose, onSave) {
    val context = LocalContext.current
    // One player is built per file, has its media set and prepared, and starts playing as soon as
    // it is ready.
    val player = remember(file) {
        ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(android.net.Uri.fromFile(file))); prepare(); playWhenReady = true }
    }
    // The effect is keyed on the player, so ExoPlayerDisposable receives it when the viewer leaves
    // composition or the file changes.
    DisposableEffect(player) { ExoPlayerDisposable(player) }
    // The top padding keeps the video below the close, title and save bar that FullscreenViewer
    // lays over the content.
    AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxSize().padding(top = 56.dp))
}

/** A voice note from the shared media, played through the shared player. */
@Composable
internal fun AudioSheet(
    message: DecryptedChatMessage,
    onLoadMessageMediaBytes: suspend (EncryptedMessage) -> ByteArray?,
    state: GlobalAudioPlaybackState,
    onDismiss: () -> Unit,
) = SheetDialog(message.raw.fileName ?: "Voice message", onDismiss) {
    val context = LocalContext.current
    // Counts as playing only when the shared player's active track is this message and it is
    // playing. Another voice note playing shows Play here.
    val playing = state.activeTrack?.messageId == message.raw.id && state.isPlaying
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            GlobalAudioPlayer.playOrToggle(context, GlobalAudioTrack(message.raw.id, streamUrl = message.raw.audioUrl, fallbackDurationSec = (message.raw.audioDurationSec ?: 0L).toInt())) {
                // The trailing block supplies the audio bytes: the already decrypted bytes if
                // present, otherwise those loaded through onLoadMessageMediaBytes.
                message.fileBytes ?: onLoadMessageMediaBytes(message.raw)
            }
        }) { Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Pause" else "Play") }
        // While this note plays, the label shows elapsed whole seconds, for example 12 500 ms
        // gives 12s. Otherwise it shows the stored duration, or 0.
        Text("${message.raw.senderName} · ${(state.positionMs / 1000).takeIf { playing } ?: message.raw.audioDurationSec ?: 0}s")
    }
}

