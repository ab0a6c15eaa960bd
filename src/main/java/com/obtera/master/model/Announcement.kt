/*
 * Describes one broadcast message; target defaults to All and each new announcement starts active.
 */
package com.obtera.master.model

data class Announcement(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val target: String = "All",
    val createdBy: String = "",
    val createdAt: Long = 0L,
    val active: Boolean = true
)
