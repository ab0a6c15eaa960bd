/*
 * Lets the user get a photo, either from the camera screen or from the gallery, sends it to the AI
 * view model with a proofreading prompt, and shows the text that comes back. The camera path is a
 * round trip: the lens screen puts the bitmap in SharedImageManager and sets an "image_ready" flag
 * on this entry's saved state, and an effect here picks both up. The gallery path decodes the
 * picked Uri directly. Both paths end the same way. Premium users are sent straight to askMaster,
 * and others go through a rewarded interstitial ad first. Each result is stored in screen state,
 * shown, and recorded through the offline contents handler.
 */
package com.obtera.master.screens.ai

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.service.AdService
import com.obtera.master.camera_ui.OnLensGalleryRequest
import com.obtera.master.util.AppState
import com.obtera.master.util.ImageUtils
import com.obtera.master.util.SharedImageManager
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * All screen state lives in remembered Compose state. Which branch of the layout is drawn is
 * decided by selectedBitmap, loading and showResult.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProofreadLensScreen(
    navController: NavController = rememberNavController(),
    onBack: () -> Unit,
    profileViewModel: ProfileViewModel = viewModel(),
    aiViewModel: AiViewModel = viewModel()
) {
    // The context is used for the camera permission check and for bitmap decoding, and it is cast
    // to Activity for the ad call.
    val context = LocalContext.current
    
    // Unified state handling
    var selectedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Holds the latest AI reply. It is overwritten by each askMaster callback and emptied by the
    // close button.
    var result by remember { mutableStateOf("") }
    // Set to false whenever a new image is chosen, so an earlier reply stays hidden until the new
    // callback sets it back to true.
    var showResult by remember { mutableStateOf(false) }
    // Read again on every recomposition. While it is true, the spinner replaces the result card.
    val loading = aiViewModel.isLoading
    
    // Result/Return Handling from Camera
    val savedStateHandle = navController.currentBackStackEntry?.savedStateHandle
    // This is null when there is no current back stack entry. In that case the camera round trip
    // is never noticed and only the gallery path works.
    val imageReady = savedStateHandle?.getLiveData<Boolean>("image_ready")?.observeAsState()
    
    // Keyed on the flag value, so the block runs again each time the flag changes. It only does
    // work when the flag is true.
    LaunchedEffect(imageReady?.value) {
        if (imageReady?.value == true) {
            // The bitmap arrives through a shared singleton, not through navigation arguments. The
            // lens screen must fill it before it sets the flag.
            val bmp = SharedImageManager.bitmap
            if (bmp != null) {
                selectedBitmap = bmp
                showResult = false
                // If the context is not an Activity, the image is still shown in the preview, but
                // no request is sent.
                val activity = context as? Activity
                if (activity != null) {
                    // When no profile is loaded, a default User is used. Its premium value then
                    // decides whether an ad is shown.
                    val user = profileViewModel.currentUser ?: User()
                    if (user.premium) {
                        aiViewModel.askMaster(
                            "Please proofread and correct the text in this image,make sure you attend each text no matter how long is your response.. STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.",
                            user, true, bmp
                        ) { res ->
                            result = res
                            // Set in the callback, so the reply appears only once askMaster has
                            // delivered a result.
                            showResult = true
                            // A fresh MainScope is created for each record. It is not tied to this
                            // composable, so the write continues after the screen leaves.
                            MainScope().launch {
                                // A signed-out user is recorded under an empty id, not skipped.
                                val userId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                                OfflineContentsSpaceManagmentHandler.recordService(userId, "PROOFREAD_TEXT", res, "Proofread Text Result")
                            }
                        }
                    } else {
                        // Non-premium users get the request only inside the ad callback. Nothing
                        // is sent until that callback runs.
                        AdService.showRewardedInterstitialAd(activity) {
                            aiViewModel.askMaster(
                                "Please proofread and correct the text in this image,make sure you attend each text no matter how long is your response.. STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.",
                                user, true, bmp
                            ) { res ->
                                result = res
                                showResult = true
                                MainScope().launch {
                                    // Same recording step as the premium branch, repeated inside
                                    // the ad callback.
                                    val userId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                                    OfflineContentsSpaceManagmentHandler.recordService(userId, "PROOFREAD_TEXT", res, "Proofread Text Result")
                                }
                            }
                        }
                    }
                }
            }
            // The image and the flag are cleared even when the bitmap was null. Otherwise a later
            // recomposition or return to this screen would process the same image again.
            SharedImageManager.clear()
            // Removing the key stops a stale true from triggering the effect again.
            navController.currentBackStackEntry?.savedStateHandle?.remove<Boolean>("image_ready")
        }
    }

    // The gallery path: GetContent returns a single Uri, or null if the user cancels.
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        AppState.isSystemPickerOpen.set(false)
        if (uri != null) {
            // getSafeBitmap can return null, and in that case the pick is ignored with no message.
            val bmp = ImageUtils.getSafeBitmap(context, uri)
            if (bmp != null) {
                selectedBitmap = bmp
                showResult = false
                val activity = context as? Activity
                if (activity != null) {
                    val user = profileViewModel.currentUser ?: User()
                    if (user.premium) {
                        // The gallery prompt is shorter than the camera prompt. It leaves out the
                        // instruction to cover every piece of text.
                        aiViewModel.askMaster(
                            "Please proofread and correct the text in this image. STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.",
                            user, true, bmp
                        ) { res ->
                            result = res
                            // Same state update as the camera path: the stored reply is shown once
                            // loading ends.
                            showResult = true
                            MainScope().launch {
                                val userId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                                OfflineContentsSpaceManagmentHandler.recordService(userId, "PROOFREAD_TEXT", res, "Proofread Text Result")
                            }
                        }
                    } else {
                        // Same ad gate as the camera path, applied to gallery picks.
                        AdService.showRewardedInterstitialAd(activity) {
                            aiViewModel.askMaster(
                                "Please proofread and correct the text in this image. STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.",
                                user, true, bmp
                            ) { res ->
                                result = res
                                // Reveals the reply produced after the ad.
                                showResult = true
                                MainScope().launch {
                                    val userId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                                    // Records the gallery result under the same service key as the
                                    // camera result.
                                    OfflineContentsSpaceManagmentHandler.recordService(userId, "PROOFREAD_TEXT", res, "Proofread Text Result")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Master Lens's "open gallery" comes back here to open this screen's picker.
    OnLensGalleryRequest(navController) {
        // Set before launching, as the gallery button does, so the marker is true for as long as
        // the system picker is open.
        AppState.isSystemPickerOpen.set(true)
        // Launches the same picker the gallery button uses, so results go through one callback.
        pickImageLauncher.launch("image/*")
    }

    // Only a granted CAMERA entry navigates. A denial leaves the screen as it is.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions -> 
        if (permissions[Manifest.permission.CAMERA] == true) {
            // The caller query tells the lens screen which screen it is returning to.
            navController.navigate("master_lens?caller=proofread")
        }
    }

    // The top bar content and icons come from a shared singletons object. Only the back action is
    // supplied here.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ProofreadLensScreenSingletons.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ProofreadLensScreenSingletons.backIcon)
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With no image, the two source buttons are shown. With an image, the preview and the
            // result area are shown.
            if (selectedBitmap == null) {
                // Top spacing pushes the source buttons down when no image is shown.
                Spacer(Modifier.height(40.dp))

                // Button 1: Camera
                Button(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            // With permission already granted, the camera opens without a prompt.
                            navController.navigate("master_lens?caller=proofread")
                        } else {
                            // Otherwise the permission launcher above asks first and navigates
                            // only if permission is granted.
                            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    content = ProofreadLensScreenSingletons.takePhotoButtonContent
                )

                // Spacing between the camera and gallery buttons.
                Spacer(Modifier.height(16.dp))

                // Button 2: Gallery
                OutlinedButton(
                    onClick = {
                        AppState.isSystemPickerOpen.set(true)
                        pickImageLauncher.launch("image/*")
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    content = ProofreadLensScreenSingletons.galleryButtonContent
                )
            } else {
                // Image Preview
                Box(modifier = Modifier.fillMaxWidth()) {
                    // This branch runs only when selectedBitmap is non-null. The local copy is
                    // taken once for this composition.
                    val bitmap = selectedBitmap!!
                    // Crop scaling fills the fixed 200dp height, so a tall page shows only its
                    // middle band.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, Color.Gray, RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )

                    // The close button clears the image and the reply, which brings back the
                    // source buttons. showResult is left as it is.
                    IconButton(
                        onClick = {
                            selectedBitmap = null
                            result = ""
                        },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(20.dp)),
                        content = ProofreadLensScreenSingletons.closeIcon
                    )
                }

                // Separates the preview from the analysis heading.
                Spacer(Modifier.height(24.dp))

                // Masterful Result Rendering
                Text(
                    text = "MASTER ANALYSIS",
                    modifier = Modifier.align(Alignment.Start),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge
                )
                // Gap between the heading and the spinner or result card.
                Spacer(Modifier.height(8.dp))

                // Loading takes priority, so a previous reply is never drawn while a new request
                // is running.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                } else if (showResult && result.isNotEmpty()) {
                    // A faint primary-container tint, at 0.1 alpha, marks the reply area.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.1f)
                    ) {
                        // The reply is rendered by SmartChatRenderer instead of plain Text.
                        SmartChatRenderer(
                            text = result, 
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        }
    }
}
