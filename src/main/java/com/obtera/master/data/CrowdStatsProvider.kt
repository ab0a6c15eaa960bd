package com.obtera.master.data

import android.util.Log
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.util.AppState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * App-wide usage figures for the developer's usage report. Learners are the users/{uid}
 * documents other than the developer account's; records are their offline_contents, counted by
 * serviceType. Blank grades and school types count under "Not set".
 */
data class CrowdStats(
    val learners: Int = 0,
    val premiumLearners: Int = 0,
    val learnersByGrade: Map<String, Int> = emptyMap(),
    val learnersBySchoolType: Map<String, Int> = emptyMap(),
    val recordsByKind: Map<String, Int> = emptyMap(),
    val loadedAt: Long = 0L,
    // The last failure's message; the figures then stay those of the last good load.
    val error: String? = null
)

object CrowdStatsProvider {
    private val _stats = MutableStateFlow<CrowdStats?>(null)

    /** null until the first load has finished. */
    val stats: StateFlow<CrowdStats?> = _stats.asStateFlow()

    /** Called once at start, so the report opens on figures already read. */
    suspend fun prewarm() {
        if (_stats.value == null) refresh()
    }

    /** Reads the figures again; never throws. */
    suspend fun refresh(): CrowdStats {
        val result = try {
            val learners = FirebaseService.firestore.collection("users").get().await()
                .documents.filter { !AppState.isDeveloperEmail(it.getString("email")) }
            val recordsByKind = mutableMapOf<String, Int>()
            for (learner in learners) {
                learner.reference.collection("offline_contents").get().await().documents.forEach {
                    val kind = it.getString("serviceType").orEmpty().ifBlank { "Not set" }
                    recordsByKind[kind] = (recordsByKind[kind] ?: 0) + 1
                }
            }
            CrowdStats(
                learners = learners.size,
                premiumLearners = learners.count { it.getBoolean("premium") == true },
                learnersByGrade = learners.groupingBy { it.getString("grade").orEmpty().ifBlank { "Not set" } }.eachCount(),
                learnersBySchoolType = learners.groupingBy { it.getString("schoolType").orEmpty().ifBlank { "Not set" } }.eachCount(),
                recordsByKind = recordsByKind,
                loadedAt = System.currentTimeMillis()
            )
        } catch (e: Exception) {
            Log.e("CrowdStatsProvider", "Usage figures failed to load", e)
            (_stats.value ?: CrowdStats()).copy(error = e.message ?: "Failed to load usage figures.")
        }
        _stats.value = result
        return result
    }
}
