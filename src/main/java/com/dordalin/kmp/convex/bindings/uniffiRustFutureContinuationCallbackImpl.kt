package com.dordalin.kmp.convex.bindings

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * The one continuation callback that every poll passes. Its callbackData is the key of the
 * suspended continuation in handleMap.
 */
internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    internal val handleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

    override fun callback(`data`: Long, `pollResult`: Byte) {
        handleMap.remove(`data`).resume(`pollResult`)
    }
}
