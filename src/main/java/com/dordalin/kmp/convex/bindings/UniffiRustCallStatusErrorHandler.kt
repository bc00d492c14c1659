/*
 * Turns a native error RustBuffer into a typed Kotlin error E.
 */
package com.dordalin.kmp.convex.bindings

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(errorBuf: RustBufferStruct.ByValue): E
}
