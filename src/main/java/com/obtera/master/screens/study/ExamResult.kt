/*
 * Bundles an exam paper's number with its paper and memo URLs.
 */
package com.obtera.master.screens.study

data class ExamResult(val paperNumber: String = "", val paperUrl: String = "", val memoUrl: String = "")
