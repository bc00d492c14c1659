package com.dordalin.kmp.convex.bindings

/**
 * Runs a Kotlin method that native code called. An exception must not cross into native code, so it
 * is reported in the call status as an unexpected error instead.
 */
internal fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatusStruct,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        callStatus.code = 2
        callStatus.errorBuf = FfiConverterString.lower(e.toString())
    }
}
