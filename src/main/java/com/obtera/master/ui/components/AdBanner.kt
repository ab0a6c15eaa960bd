/*
 * Shows a fixed-size banner ad stretched to the full width given by the caller's modifier, or
 * composes nothing when AppState reports full access.
 */
package com.obtera.master.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.obtera.master.util.AppState

@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    // Los usuarios con acceso completo no ven el banner
    if (AppState.hasFullAccess()) return
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                adSize = AdSize.BANNER

                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

                // This runs only inside the factory, when the view is first created, so
                // recomposition does not request a new ad.
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = modifier.fillMaxWidth()
    )
}
