/*
 * Builds a dispose result that removes the Firestore listener held in a shared reference when the
 * effect leaves composition.
 */
package com.obtera.master.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref

@Suppress("FunctionName")
internal fun ListenerDisposableEffect(listener: Ref.ObjectRef<ListenerRegistration?>): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // A null element means no listener was registered, so nothing is removed.
        listener.element?.remove()
    }
}
