/*
 * Forwards to NotificationService using one Context: initialize sets up the channel, and reminders
 * are then either scheduled daily or shown right away.
 */
package com.obtera.master.service

import android.content.Context

class ReminderService(private val context: Context) {
    fun initialize() {
        NotificationService.createChannel(context)
    }

    fun scheduleDailyStudyReminder(hour: Int, minute: Int) {
        NotificationService.scheduleDailyReminder(context, hour, minute)
    }

    /**
     * No fourth argument is passed here, unlike in ReminderReceiver.
     */
    fun sendStudyReminder() {
        NotificationService.showNotification(
            context,
            "📚 Time to Study",
            "Complete today's study session in Master."
        )
    }
}
