/*
 * Gives a null content type for each quiz item, read by list index.
 */
package com.obtera.master.screens.study

class QuizItemContentType(
    private val items: List<QuizQuestion>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].run { null }
}
