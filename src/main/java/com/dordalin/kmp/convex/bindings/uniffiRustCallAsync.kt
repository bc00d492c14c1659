package com.dordalin.kmp.convex.bindings

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the native future is ready, polling again on every other poll result, then
 * completes it. The future is freed in every case, and cancelled if the coroutine is.
 */
internal suspend fun <T, F, E : kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatusStruct.ByReference) -> F,
    freeFunc: (Long) -> Unit,
    cancelFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                continuation.invokeOnCancellation { cancelFunc(rustFuture) }
                pollFunc(
                    rustFuture,
                    uniffiRustFutureContinuationCallbackImpl,
                    uniffiRustFutureContinuationCallbackImpl.handleMap.insert(continuation),
                )
            }
        } while (pollResult != 0.toByte())
        return liftFunc(uniffiRustCall(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        freeFunc(rustFuture)
    }
}
