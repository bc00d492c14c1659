/*
 * Handles calls that declare no error type: it frees the error buffer and returns a generic
 * InternalException.
 */
package com.dordalin.kmp.convex.bindings

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(errorBuf: RustBufferStruct.ByValue): InternalException {
        RustBufferHelper.free(errorBuf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
