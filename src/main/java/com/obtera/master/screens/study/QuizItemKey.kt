/*
 * Builds each item's key by passing the index and the quiz item at that index to the given
 * function.
 */
package com.obtera.master.screens.study

class QuizItemKey(
    private val key: (index: Int, item: QuizQuestion) -> Any,
    private val items: List<QuizQuestion>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
