/*
 * Describes one subject; every field is a string that defaults to empty.
 */
package com.obtera.master.model

data class Subject(
    val id: String = "",
    val name: String = "",
    val grade: String = "",
    val description: String = "",
    val image: String = ""
)
