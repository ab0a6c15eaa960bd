/*
 * Stores user settings and last-login details in the private "master_prefs" shared preferences and
 * mirrors the dark-mode and biometric flags into AppState. Save methods update AppState at once
 * and write in the background with apply. The load methods must be called to copy stored values
 * back into AppState, and they default to false when nothing was saved.
 */
package com.obtera.master.util

import android.content.Context

class PreferenceManager(context: Context) {
    private val prefs = context.getSharedPreferences("master_prefs", Context.MODE_PRIVATE)

    fun saveDarkMode(enabled: Boolean) {
        AppState.isDarkMode = enabled
        prefs.edit().putBoolean("dark_mode", enabled).apply()
    }

    fun loadDarkMode() {
        AppState.isDarkMode = prefs.getBoolean("dark_mode", false)
    }

    fun saveBiometricEnabled(enabled: Boolean) {
        AppState.isBiometricEnabled = enabled
        prefs.edit().putBoolean("biometric_enabled", enabled).apply()
    }

    fun loadBiometricEnabled() {
        AppState.isBiometricEnabled = prefs.getBoolean("biometric_enabled", false)
    }

    // The last password login on this device, which the fingerprint login repeats.
    fun saveLastLogin(identifier: String, password: String, isEmail: Boolean) {
        prefs.edit().putString("last_login_id", identifier).putString("last_login_password", password).putBoolean("last_login_email", isEmail).apply()
    }

    /**
     * Returns null only when no identifier was saved. A missing password becomes an empty string
     * and a missing email flag becomes false.
     */
    fun getLastLogin(): Triple<String, String, Boolean>? {
        val identifier = prefs.getString("last_login_id", null) ?: return null
        return Triple(identifier, prefs.getString("last_login_password", "") ?: "", prefs.getBoolean("last_login_email", false))
    }

    fun saveLastReadAnnouncementTime(time: Long) {
        prefs.edit().putLong("last_announcement_time", time).apply()
    }

    fun getLastReadAnnouncementTime(): Long {
        return prefs.getLong("last_announcement_time", 0L)
    }

    fun saveDeveloperSessionActive(active: Boolean) {
        prefs.edit().putBoolean("dev_session_active", active).apply()
    }

    fun isDeveloperSessionActive(): Boolean {
        return prefs.getBoolean("dev_session_active", false)
    }
}
