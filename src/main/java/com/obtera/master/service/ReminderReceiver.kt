/*
 * Posts a fixed study notification whenever this receiver gets a broadcast, ignoring the intent,
 * which may be null.
 */
package com.obtera.master.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        NotificationService.showNotification(
            context,
            "Master",
            "Time to continue your studies 📚",
            100
        )
    }
}
