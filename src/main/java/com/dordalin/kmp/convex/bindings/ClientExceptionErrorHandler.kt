package com.dordalin.kmp.convex.bindings

/**
 * The error buffer holds the message, then the optional data: the same pair that
 * QuerySubscriber.onError receives.
 */
internal object ClientExceptionErrorHandler : UniffiRustCallStatusErrorHandler<ClientException> {
    override fun lift(errorBuf: RustBufferStruct.ByValue): ClientException = RustBufferHelper.lift(errorBuf) {
        ClientException(FfiConverterString.read(it), FfiConverterOptionalString.read(it))
    }
}
