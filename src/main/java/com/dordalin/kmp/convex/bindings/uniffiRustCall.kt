package com.dordalin.kmp.convex.bindings

/**
 * Runs a native call with a fresh call status, then reads the status: code 0 returns the value,
 * code 1 throws what `errorHandler` lifts from the error buffer, and any other code throws an
 * InternalException with the message that the buffer holds.
 */
internal fun <U> uniffiRustCall(
    errorHandler: UniffiRustCallStatusErrorHandler<out kotlin.Exception> = UniffiNullRustCallStatusErrorHandler,
    callback: (UniffiRustCallStatusStruct.ByReference) -> U,
): U = UniffiRustCallStatusHelper.withReference { status ->
    val value = callback(status)
    when (status.code.toInt()) {
        0 -> value
        1 -> throw errorHandler.lift(status.errorBuf)
        else -> throw InternalException(FfiConverterString.lift(status.errorBuf))
    }
}
