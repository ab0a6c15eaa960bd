package com.obtera.master.study

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StudySnapTmpTest : StudyTestBase() {
    private fun snap(n: String) { rule.waitForIdle(); val b = rule.onRoot().captureToImage().asAndroidBitmap(); File("/tmp/snap-$n.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    @Test fun snaps() {
        home(); snap("home")
        homeEntry(hasText("Practice Exam")).performScrollTo().performClick()
        rule.onNodeWithText("Generate Practice Exam").performClick()
        waitText("Saved to your practice exams"); snap("exam")
        back(); home()
        homeEntry(hasText("Mathematics")).performScrollTo().performClick()
        waitText("No ATP"); snap("atp")
    }
}
