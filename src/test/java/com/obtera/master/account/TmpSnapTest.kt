package com.obtera.master.account

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TmpSnapTest : AccountTestBase(signedIn = true) {
    fun snap(file: String) {
        rule.waitForIdle()
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        File("target/$file.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun snaps() {
        waitText("Hello, $name")
        click("Profile"); waitText("Go Premium"); snap("acc-profile")
        click("Personal Details"); waitText("SAVE CHANGES"); snap("acc-edit")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Settings"); waitText("Fingerprint Login"); snap("acc-settings")
        click("Reset Password"); waitText("Confirm New Password"); snap("acc-reset")
        click("Cancel")
        click("Log Out"); waitText("Get Started"); snap("acc-welcome")
        click("Learn More"); waitText("Create Profile"); snap("acc-register")
    }
}
