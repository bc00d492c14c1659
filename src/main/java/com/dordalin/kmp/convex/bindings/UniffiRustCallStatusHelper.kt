/*
 * Creates call-status structs for native calls; withReference hands a fresh status with code 0 to
 * block and returns its result.
 */
package com.dordalin.kmp.convex.bindings

internal object UniffiRustCallStatusHelper {
    fun allocValue(): UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue()

    fun <U> withReference(block: (UniffiRustCallStatusStruct.ByReference) -> U): U {
        val status = UniffiRustCallStatusStruct.ByReference()
        return block(status)
    }
}
