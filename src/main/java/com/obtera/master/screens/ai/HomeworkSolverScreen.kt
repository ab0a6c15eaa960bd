/*
 * Lets a user capture or pick a homework image, sends it with a fixed instruction to
 * AiViewModel.askMaster, and shows the returned text. Images arrive two ways: from this screen's
 * gallery launcher, or from another destination that sets "image_ready" on this back-stack entry's
 * savedStateHandle and leaves the bitmap in SharedImageManager. In both paths a non-premium user
 * sees a rewarded interstitial ad first, and the request is sent from inside the ad callback. Each
 * answer goes into local state, is rendered with SmartChatRenderer, and is passed to
 * OfflineContentsSpaceManagmentHandler.recordService. AppState.isSystemPickerOpen is set to true
 * before the picker launches and back to false when it returns.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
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
import kotlinx.coroutines.launch

/**
 * Screen entry point. The view models default to the ones scoped to the current owner, and
 * navController defaults to a freshly remembered controller, so the lens route and the
 * "image_ready" handoff only work when the app's real controller is passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeworkSolverScreen(
    navController: NavController = rememberNavController(),
    onBack: () -> Unit,
    profileViewModel: ProfileViewModel = viewModel(),
    aiViewModel: AiViewModel = viewModel()
) {
    val context = LocalContext.current

    // A non-null value switches the body from the two picker buttons to the preview-and-solution
    // layout.
    var selectedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var solution by remember { mutableStateOf("") }
    // Reset to false whenever a new image is chosen, so the previous answer stays hidden until the
    // new request's callback sets it again.
    var showSolution by remember { mutableStateOf(false) }
    // Read on every recomposition; while it is true, the spinner replaces the solution text.
    val loading = aiViewModel.isLoading

    // Null when there is no current back-stack entry. Otherwise it tracks the Boolean stored under
    // "image_ready".
    val imageReady = navController.currentBackStackEntry
        ?.savedStateHandle
        ?.getLiveData<Boolean>("image_ready")
        ?.observeAsState()

    // Handles an image handed back through SharedImageManager once "image_ready" is set
    LaunchedEffect(imageReady?.value) {
        // The effect is keyed on the flag's value, so removing the key afterwards lets the next
        // handoff, which sets it to true again, fire the effect once more.
        if (imageReady?.value == true) {
            // If no bitmap was stored, nothing is shown or sent, but the flag and the manager are
            // still cleared below.
            val bitmap = SharedImageManager.bitmap
            if (bitmap != null) {
                selectedBitmap = bitmap
                showSolution = false
                (context as? Activity)?.let { activity ->
                    val currentUser = profileViewModel.currentUser ?: User()
                    if (currentUser.premium) {
                        // This camera-path prompt asks for every question and a memo. The gallery
                        // path below sends a shorter instruction.
                        aiViewModel.askMaster("Please solve the homework in this image, make sure you attend each question and provide memo no matter how long is your response. " +
                                "STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.", currentUser, true, bitmap) {
                            solution = it
                            showSolution = true
                            // recordService runs in a new MainScope coroutine, so the callback
                            // returns at once. The uid falls back to an empty string when no
                            // Firebase user is signed in.
                            kotlinx.coroutines.MainScope().launch { OfflineContentsSpaceManagmentHandler.recordService(FirebaseAuth.getInstance().currentUser?.uid?:"", "SOLVED_HOMEWORK", it, "Homework Solution") }
                        }
                    } else {
                        // The request is made only from inside the ad callback. When that callback
                        // runs is decided by AdService.
                        AdService.showRewardedInterstitialAd(activity) {
                            aiViewModel.askMaster("Please solve the homework in this image, make sure you attend each question and provide memo no matter how long is your response. " +
                                    "STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.", currentUser, true, bitmap) {
                                solution = it
                                showSolution = true
                                kotlinx.coroutines.MainScope().launch { OfflineContentsSpaceManagmentHandler.recordService(FirebaseAuth.getInstance().currentUser?.uid?:"", "SOLVED_HOMEWORK", it, "Homework Solution") }
                            }
                        }
                    }
                }
            }
            // Cleared after handling, whether or not a bitmap was found, so a stale image is not
            // picked up by a later handoff.
            SharedImageManager.clear()
            navController.currentBackStackEntry?.savedStateHandle?.remove<Boolean>("image_ready")
        }
    }

    // GetContent hands back a null Uri when the user cancels the picker.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        AppState.isSystemPickerOpen().set(false)
        uri?.let { u ->
            val bitmap = ImageUtils.getSafeBitmap(context, u)
            bitmap?.let {
                selectedBitmap = it
                showSolution = false
                (context as? Activity)?.let { activity ->
                    val currentUser = profileViewModel.currentUser ?: User()
                    if (currentUser.premium) {
                        // Inside this callback, `it` is the answer text, which shadows the bitmap
                        // `it` from the enclosing let.
                        aiViewModel.askMaster("Please solve the homework in this image. STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.", currentUser, true, it) {
                            solution = it
                            showSolution = true
                            kotlinx.coroutines.MainScope().launch { OfflineContentsSpaceManagmentHandler.recordService(FirebaseAuth.getInstance().currentUser?.uid?:"", "SOLVED_HOMEWORK", it, "Homework Solution") }
                        }
                    } else {
                        AdService.showRewardedInterstitialAd(activity) {
                            aiViewModel.askMaster("Please solve the homework in this image. STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.", currentUser, true, it) {
                                solution = it
                                showSolution = true
                                kotlinx.coroutines.MainScope().launch { OfflineContentsSpaceManagmentHandler.recordService(FirebaseAuth.getInstance().currentUser?.uid?:"", "SOLVED_HOMEWORK", it, "Homework Solution") }
                            }
                        }
                    }
                }
            }
        }
    }

    // Master Lens's "open gallery" comes back here to open this screen's picker.
    OnLensGalleryRequest(navController) {
        // The flag is set before launching, which mirrors the reset done in the launcher's result
        // callback.
        AppState.isSystemPickerOpen().set(true)
        galleryLauncher.launch("image/*")
    }

    // Only the CAMERA entry is checked. If it is denied or missing from the result map, nothing
    // happens.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val cameraGranted = permissions[Manifest.permission.CAMERA] ?: false
        if (cameraGranted) {
            // The caller=homework argument is given to the master_lens route each time it is
            // opened from this screen.
            navController.navigate("master_lens?caller=homework")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Homework Anchor", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Back")
                    }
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
            // With no image selected, only the capture and select buttons are shown.
            if (selectedBitmap == null) {
                Spacer(modifier = Modifier.height(40.dp))
                
                Button(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            navController.navigate("master_lens?caller=homework")
                        } else {
                            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) {
                    Icon(Icons.Default.PhotoCamera, null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Capture Document")
                }

                Spacer(modifier = Modifier.height(16.dp))

                OutlinedButton(
                    onClick = {
                        AppState.isSystemPickerOpen().set(true)
                        galleryLauncher.launch("image/*")
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) {
                    Icon(Icons.Default.Image, null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Select from Device")
                }
                
            } else {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The !! relies on the enclosing else branch, where selectedBitmap was
                    // non-null on this composition.
                    Image(
                        bitmap = selectedBitmap!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, Color.Gray, RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                    
                    // Clearing selectedBitmap brings back the picker buttons, and emptying
                    // solution hides the old answer on the next image.
                    IconButton(
                        onClick = { 
                            selectedBitmap = null
                            solution = "" 
                        },
                        modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).background(Color.Black.copy(alpha=0.5f), RoundedCornerShape(20.dp))
                    ) {
                        Icon(Icons.Default.Close, null, tint = Color.White)
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    "MASTER SOLUTION",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.align(Alignment.Start)
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The spinner takes priority. The answer is drawn only when showSolution is true
                // and the text is non-empty, so an empty reply shows nothing below the heading.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                } else if (showSolution && solution.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.1f)
                    ) {
                        // The raw answer string goes to SmartChatRenderer, which takes care of its
                        // formatting.
                        SmartChatRenderer(solution, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }
    }
}
