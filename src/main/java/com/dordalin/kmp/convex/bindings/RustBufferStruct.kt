package com.dordalin.kmp.convex.bindings

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * A byte buffer owned by the native library. Only the first len of its capacity bytes hold data.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBufferStruct
    @JvmOverloads
    constructor(
        @JvmField var capacity: Long = 0,
        @JvmField var len: Long = 0,
        @JvmField var data: Pointer? = null,
    ) : Structure() {
        class ByValue : RustBufferStruct(), Structure.ByValue
    }
