/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.obtera.master.screens.ai

internal object OfflineRecordItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
