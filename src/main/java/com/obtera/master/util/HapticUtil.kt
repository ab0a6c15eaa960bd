package com.obtera.master.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object HapticUtil {
    /**
     * One buzz of ms milliseconds, e.g. when a login is refused. A device without a vibrator
     * does nothing.
     */
    fun vibrate(context: Context, ms: Long) {
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        // VibrationEffect exists from API 26; the app's minimum is 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(ms)
        }
    }
}
