/*
 * One offline_contents document as read by getRecords; defaults fill any missing fields.
 */
package com.obtera.master.OffflineContentsSpaceManagement

data class OfflineRecord(
    val id: String = "",
    val serviceType: String = "",
    val caption: String = "",
    val date: String = "",
    val timestamp: Long = 0L,
    val content: String = "",
    val extraData: Map<String, Any> = emptyMap()
)
