/*
 * Maps a list index to the non-null key computed from the item at that index.
 */
package com.obtera.master.screens.ai

internal class OfflineRecordItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
