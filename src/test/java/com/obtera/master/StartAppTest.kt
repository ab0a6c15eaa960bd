package com.obtera.master

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.obtera.master.util.AppState
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs the real MainActivity in Robolectric, lets the splash finish and
 * saves what the screen shows. Signed out, that is the welcome screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    init {
        AppState.reset()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun splashLeadsSignedOutUserToWelcome() {
        rule.waitUntil(timeoutMillis = 10_000) {
            rule.onAllNodesWithText("Get Started").fetchSemanticsNodes().isNotEmpty()
        }
        val png = File("target/master-start.png").absoluteFile
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $png")
    }
}
