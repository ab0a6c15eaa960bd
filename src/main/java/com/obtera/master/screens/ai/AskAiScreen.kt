/*
 * Runs the chat with Master and supplies the small helpers its rows and history drawer use.
 * AskAiScreen keeps the draft text and the pending bitmap in remembered state, passes both to
 * AiViewModel.askMaster on send and clears them straight after. The view model's chatMessages list
 * drives the message column, and its size drives the auto-scroll. Images come either from the
 * gallery picker or from the Master Lens route, which signals back through this back stack entry's
 * saved state and SharedImageManager. SimpleChatBubble draws one message, and the askAi* functions
 * return click lambdas that forward to AiViewModel or write into the shared draft.
 */
package com.obtera.master.screens.ai

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.OffflineContentsSpaceManagement.OfflineRecord
import com.obtera.master.OffflineContentsSpaceManagement.OfflineServiceTypes
import com.obtera.master.components.MarkwonRenderer
import com.obtera.master.model.User
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState
import com.obtera.master.util.ImageUtils
import com.obtera.master.util.SharedImageManager
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chat with Master: streamed replies shown as an answer box and an explanation, an image from
 * the gallery or Master Lens, and a drawer of saved sessions. mode "continue" arrives with a
 * session already loaded by loadHistory, so the chat is kept as it is.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AskAiScreen(
    navController: NavController,
    mode: String?,
    onBack: () -> Unit,
    profileViewModel: ProfileViewModel,
    aiViewModel: AiViewModel
) {
    val context = LocalContext.current
    val isDark = AppState.isDarkMode()
    // Falls back to a default User when no profile is loaded, so the history lookup, askMaster and
    // the premium flag all use that default's values rather than failing on null.
    val user = profileViewModel.currentUser ?: User()
    // Tied to this composition; click handlers are not suspend contexts, so opening and closing
    // the drawer is launched here.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Kept as a MutableState object rather than a delegated var so the same holder can be handed
    // to the message rows, where copy writes into it, as well as to the text field.
    val inputText = remember { mutableStateOf("") }
    // Pending image for the next send. It is cleared after sending, by the preview's close button
    // or by New chat, and plain remember keeps it only for this composition.
    var attachedImage by remember { mutableStateOf<Bitmap?>(null) }
    // Starts empty and is filled only by the drawer-open effect below.
    var historyRecords by remember { mutableStateOf<List<OfflineRecord>>(emptyList()) }
    // Read from the view model on each recomposition; its size keys the auto-scroll effect.
    val messages = aiViewModel.chatMessages
    val listState = rememberLazyListState()

    // GetContent returns one content Uri, or null if the learner backs out. The picker-open flag
    // is cleared in both cases, but a bitmap is decoded only for a non-null Uri.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        AppState.isSystemPickerOpen().set(false)
        uri?.let { attachedImage = ImageUtils.getSafeBitmap(context, it) }
    }
    // The flag is set before launching, so it is already true while the system picker is in front;
    // only image MIME types are offered.
    val openGallery = {
        AppState.isSystemPickerOpen().set(true)
        galleryLauncher.launch("image/*")
    }
    // Runs after the camera permission prompt. A refusal does nothing and leaves the learner on
    // the chat, and a grant uses the same route the camera button takes when permission is already
    // held.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) navController.navigate("master_lens?caller=ask_ai")
    }

    // Master Lens hands a photo back through SharedImageManager, or asks this screen to open its
    // gallery picker instead.
    val savedStateHandle = navController.currentBackStackEntry?.savedStateHandle
    // Both flags are observed as Compose state, so a value set on this entry's handle recomposes
    // the screen and restarts the effect below.
    val imageReady = savedStateHandle?.getLiveData<Boolean>("image_ready")?.observeAsState()
    val triggerPicker = savedStateHandle?.getLiveData<Boolean>("trigger_picker")?.observeAsState()
    // Keyed on both values, so a change to either reruns it. Each flag is removed from the handle
    // once acted on, so the handle no longer carries that signal.
    LaunchedEffect(imageReady?.value, triggerPicker?.value) {
        if (imageReady?.value == true) {
            // The bitmap is taken before clear(), so this screen keeps its own reference. If the
            // shared slot is empty nothing is attached, but image_ready is still removed.
            SharedImageManager.bitmap?.let { attachedImage = it }
            SharedImageManager.clear()
            savedStateHandle.remove<Boolean>("image_ready")
        }
        // Checked separately from image_ready, so both signals can be handled in the same run.
        if (triggerPicker?.value == true) {
            savedStateHandle.remove<Boolean>("trigger_picker")
            openGallery()
        }
    }

    // Fetched each time the drawer opens, so a session saved a moment ago is listed.
    LaunchedEffect(drawerState.isOpen) {
        // The effect also restarts when the drawer closes; only the opening run reads storage.
        if (drawerState.isOpen) {
            historyRecords = OfflineContentsSpaceManagmentHandler.getRecords(user.uid, OfflineServiceTypes.HISTORY)
        }
    }

    // Keyed on the count, so a newly added message scrolls to the bottom, while a streamed reply
    // growing inside the last message does not. Example: going from 3 to 4 messages animates to
    // index 3.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // Sends when the text is non-blank or an image is attached, so an image may go with an empty
    // prompt. Whitespace-only text with no image is ignored.
    val send = {
        if (inputText.value.isNotBlank() || attachedImage != null) {
            // The same user supplies both the identity and the premium flag for the request.
            aiViewModel.askMaster(
                prompt = inputText.value,
                user = user,
                isPremium = user.premium,
                image = attachedImage
            )
            // Both fields are cleared as soon as askMaster returns, so the view model must already
            // hold whatever it needs from the prompt and bitmap.
            inputText.value = ""
            attachedImage = null
        }
    }

    // The drawer wraps the whole Scaffold, so it slides over the top bar as well as the chat.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = if (isDark) Color(0xFF1E1E1E) else Color(0xFFF5F7FB)) {
                Text(
                    "History",
                    modifier = Modifier.padding(16.dp),
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                    color = if (isDark) Color.White else Color.Black
                )
                // The empty hint sits above the list instead of replacing it; the list then has no
                // rows.
                if (historyRecords.isEmpty()) {
                    Text("No saved chats yet.", modifier = Modifier.padding(16.dp), color = Color.Gray)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Copied to a local so the key lookup, the content-type lookup and the row
                    // content all index the same list instance.
                    val records = historyRecords
                    // Rows are keyed by record id, so Compose keeps each row's state with its
                    // record when the list changes. Ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(
                        count = records.size,
                        key = OfflineRecordItemsKey({ (it as OfflineRecord).id }, records),
                        contentType = OfflineRecordItemsContentType(OfflineRecordItemsDefaultContentType, records)
                    ) { index ->
                        OfflineRecordItemContent(records, aiViewModel, user, scope, drawerState).Content(this, index)
                    }
                }
            }
        }
    ) {
        // The padding Scaffold provides is applied to the chat column below, so the list and input
        // row start under the top bar.
        Scaffold(
            containerColor = if (isDark) Color(0xFF121212) else Color.White,
            topBar = {
                TopAppBar(
                    title = AskAiScreenSingletons.emptyContent,
                    navigationIcon = {
                        Row {
                            // Back and History share the navigation slot, side by side in a Row.
                            IconButton(onClick = onBack, content = AskAiScreenSingletons.backArrowIcon)
                            // drawerState.open() suspends while it animates, hence the launch.
                            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                Icon(Icons.Default.History, "History", tint = if (isDark) Color.White else Color.Black)
                            }
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = {
                                aiViewModel.resetSession()
                                inputText.value = ""
                                attachedImage = null
                            },
                            content = AskAiScreenSingletons.newChatButtonContent
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = if (isDark) Color(0xFF121212) else Color.White,
                        actionIconContentColor = MasterBlue
                    )
                )
            }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // weight(1f) gives the message list whatever height the attachment preview and
                // input row leave, which keeps the input row at the bottom.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // No key is supplied, so rows are identified by position. The shared inputText
                    // is passed in so a row can write into the draft.
                    items(
                        count = messages.size,
                        contentType = ChatMessageItemsContentType(ChatMessageItemsDefaultContentType, messages)
                    ) { index ->
                        ChatMessageItemContent(messages, user, aiViewModel, inputText).Content(this, index)
                    }
                }

                // Shown only while an image is pending, cropped to a 72dp square with rounded
                // corners.
                attachedImage?.let { bitmap ->
                    Box(modifier = Modifier.padding(start = 12.dp, top = 8.dp)) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                        // Removes only the attachment; the text draft is kept.
                        IconButton(
                            onClick = { attachedImage = null },
                            modifier = Modifier.align(Alignment.TopEnd).size(20.dp)
                                .background(Color.Black.copy(alpha = 0.6f), CircleShape),
                            content = AskAiScreenSingletons.closeIcon
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Launches the same picker that the trigger_picker signal from Master Lens
                    // opens.
                    IconButton(
                        onClick = openGallery,
                        modifier = Modifier.semantics { contentDescription = "Attach image" },
                        content = AskAiScreenSingletons.addIcon
                    )
                    // Goes straight to Master Lens when camera permission is already granted;
                    // otherwise it asks first and navigates from the permission callback.
                    IconButton(
                        onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                navController.navigate("master_lens?caller=ask_ai")
                            } else {
                                permissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        },
                        modifier = Modifier.semantics { contentDescription = "Camera" },
                        content = AskAiScreenSingletons.photoCameraIcon
                    )
                    // Every keystroke is written to inputText; the field grows to four lines and
                    // then scrolls.
                    OutlinedTextField(
                        value = inputText.value,
                        onValueChange = { inputText.value = it },
                        modifier = Modifier.weight(1f).testTag("askInput"),
                        placeholder = { Text("Ask Master anything...") },
                        shape = RoundedCornerShape(24.dp),
                        maxLines = 4
                    )
                    // While a reply is in progress the send button is replaced by a spinner, so no
                    // second send can start from here; the text field and the attach buttons stay
                    // active.
                    if (aiViewModel.isLoading) {
                        CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), strokeWidth = 2.dp)
                    } else {
                        IconButton(
                            onClick = send,
                            modifier = Modifier.semantics { contentDescription = "Send" },
                            content = AskAiScreenSingletons.autoAwesomeIcon
                        )
                    }
                }
            }
        }
    }
}

/**
 * One chat message: the learner's text and image on the right; Master's reply on the left, as an
 * answer box and an explanation once the first blank line has arrived, with its actions below.
 */
@Composable
fun SimpleChatBubble(
    message: ChatMessage,
    user: User,
    onTryAgain: () -> Unit,
    onCopy: () -> Unit,
    onLike: () -> Unit,
    onDislike: () -> Unit
) {
    val context = LocalContext.current
    val isDark = AppState.isDarkMode()
    val textColor = if (isDark) Color.White else Color.Black
    // User messages are drawn right-aligned and the function returns early, so none of the reply
    // layout or action row below applies to them.
    if (message.isUser) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
            // Either the image or the text may be missing: an image-only message has no bubble,
            // and a text-only one has no picture.
            message.imageBitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(160.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
            }
            // Blank text gets no bubble, which covers an image sent with an empty prompt.
            if (message.text.isNotBlank()) {
                Surface(
                    shape = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp),
                    color = MasterBlue,
                    modifier = Modifier.widthIn(max = 300.dp).padding(top = 4.dp)
                ) {
                    Text(message.text, modifier = Modifier.padding(12.dp), color = Color.White)
                }
            }
        }
        return
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        val answerBox = message.answerBox
        // Three cases are checked in order: a split reply with an answer box, plain text rendered
        // as markdown, or the empty placeholder.
        when {
            // With an answer box, message.text is shown as a bold heading above the box rather
            // than as the body.
            answerBox != null -> {
                Text(message.text, fontWeight = FontWeight.Bold, color = MasterBlue)
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = if (isDark) Color(0xFF1E2A3A) else Color(0xFFE8F0FE),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .border(1.dp, MasterBlue, RoundedCornerShape(12.dp))
                ) {
                    Text(
                        answerBox,
                        modifier = Modifier.padding(12.dp).testTag("answerBox"),
                        color = textColor,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // A null explanation leaves only the heading and the box.
                message.explanation?.let {
                    MarkwonRenderer(text = it, modifier = Modifier.fillMaxWidth().testTag("explanation"), textColor = textColor)
                }
            }
            message.text.isNotEmpty() -> MarkwonRenderer(text = message.text, modifier = Modifier.fillMaxWidth(), textColor = textColor)
            // The empty placeholder waits for the first chunk of the stream.
            else -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        }
        // The actions appear only once some text has arrived, so the waiting placeholder has none.
        if (message.text.isNotEmpty()) {
            // Built once and shared by copy and share. Example: answerBox "x = 4" with explanation
            // "Subtract 3" gives "x = 4", a blank line, then "Subtract 3"; with no answer box the
            // plain text is used.
            val shareText = wholeText(message)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onTryAgain) { AskAiScreenSingletons.tryAgainText() }
                // Calls onCopy first, which may fill the draft, then also puts the same text on
                // the clipboard under the label "Master".
                IconButton(
                    onClick = {
                        onCopy()
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Master", shareText))
                    },
                    modifier = Modifier.semantics { contentDescription = "Copy" },
                    content = AskAiScreenSingletons.copyIcon
                )
                // The text goes through a system chooser that has no title.
                IconButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
                        context.startActivity(Intent.createChooser(send, null))
                    },
                    modifier = Modifier.semantics { contentDescription = "Share" },
                    content = AskAiScreenSingletons.shareIcon
                )
                // Like and Dislike only forward to their callbacks and keep no state here, so the
                // buttons show no selected state.
                IconButton(onClick = onLike, modifier = Modifier.semantics { contentDescription = "Like" }, content = AskAiScreenSingletons.thumbUpIcon)
                IconButton(onClick = onDislike, modifier = Modifier.semantics { contentDescription = "Dislike" }, content = AskAiScreenSingletons.thumbDownIcon)
            }
        }
    }
}

/** Try again: the latest reply is replaced by a new answer to the latest question. */
internal fun askAiTryAgain(aiViewModel: AiViewModel, user: User): () -> Unit = {
    aiViewModel.tryAgain(user)
}

/**
 * Copy: the message's text goes into the input, to be edited and sent again; the bubble also puts
 * it on the clipboard.
 */
internal fun askAiCopy(message: ChatMessage, inputText: MutableState<String>): () -> Unit = {
    inputText.value = wholeText(message)
}

/** What copy and share hand on: the answer (or the plain reply), then the explanation. */
private fun wholeText(message: ChatMessage) =
    listOfNotNull(message.answerBox ?: message.text, message.explanation).joinToString("\n\n")

/**
 * No message is passed in, so this code does not tie the feedback to a particular bubble.
 */
internal fun askAiLike(aiViewModel: AiViewModel): () -> Unit = {
    aiViewModel.recordFeedback(isLiked = true)
}

/**
 * Same call as Like, with isLiked set to false.
 */
internal fun askAiDislike(aiViewModel: AiViewModel): () -> Unit = {
    aiViewModel.recordFeedback(isLiked = false)
}

/** Opens a saved session from the history drawer; a later save updates the same record. */
internal fun askAiRecordClick(
    aiViewModel: AiViewModel,
    record: OfflineRecord,
    user: User,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState
): () -> Unit = {
    aiViewModel.loadHistory(record.content, user, record.id)
    coroutineScope.launch { drawerState.close() }
}

/**
 * One history row: the caption on a single line, cut with an ellipsis, and the record's date below
 * in small grey text.
 */
@Composable
internal fun askAiRecordContent(record: OfflineRecord) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            record.caption,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = if (AppState.isDarkMode()) Color.White else Color.Black
        )
        // The date string is shown as stored, with no formatting applied here.
        Text(record.date, fontSize = 12.sp, color = Color.Gray)
    }
}
