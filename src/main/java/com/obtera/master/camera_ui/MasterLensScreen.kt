package com.obtera.master.camera_ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obtera.master.util.AppState

/**
 * The camera step shared by the AI screens. The platform camera app takes the picture (the callers
 * have asked for the camera permission before navigating here); the preview bitmap goes to
 * onImageCaptured, and the caller's route hands it back to the screen that opened the lens.
 */
@Composable
fun MasterLensScreen(
    onImageCaptured: (Bitmap) -> Unit,
    onOpenGallery: () -> Unit,
    onClose: () -> Unit
) {
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        AppState.isSystemPickerOpen.set(false)
        // Null when the camera was cancelled: the lens stays open for another try.
        if (bitmap != null) onImageCaptured(bitmap)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
        }
        Text(text = "Master Lens", color = Color.White, modifier = Modifier.align(Alignment.Center))
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(32.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onOpenGallery) {
                Icon(Icons.Default.PhotoLibrary, contentDescription = "Gallery", tint = Color.White)
            }
            IconButton(
                onClick = {
                    // The camera app leaves this activity for a moment, like the system pickers.
                    AppState.isSystemPickerOpen.set(true)
                    cameraLauncher.launch(null)
                },
                modifier = Modifier.size(72.dp).background(Color.White, CircleShape)
            ) {
                Icon(Icons.Default.PhotoCamera, contentDescription = "Capture", tint = Color.Black)
            }
        }
    }
}

/**
 * The calling screen's side of "open gallery": the lens pops back with "trigger_picker" set on the
 * caller's entry; the flag is removed first so the picker opens once per request.
 */
@Composable
fun OnLensGalleryRequest(navController: NavController, openPicker: () -> Unit) {
    val savedStateHandle = navController.currentBackStackEntry?.savedStateHandle
    val triggerPicker = savedStateHandle?.getLiveData<Boolean>("trigger_picker")?.observeAsState()
    LaunchedEffect(triggerPicker?.value) {
        if (triggerPicker?.value == true) {
            savedStateHandle.remove<Boolean>("trigger_picker")
            openPicker()
        }
    }
}
