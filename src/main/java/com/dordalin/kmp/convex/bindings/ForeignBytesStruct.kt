package com.dordalin.kmp.convex.bindings

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by the Kotlin side, lent to the native library for the length of one call.
 */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytesStruct
    @JvmOverloads
    constructor(
        @JvmField var len: Int = 0,
        @JvmField var data: Pointer? = null,
    ) : Structure() {
        class ByValue : ForeignBytesStruct(), Structure.ByValue
    }
