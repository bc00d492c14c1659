package com.dordalin.kmp.convex.bindings

import com.sun.jna.Structure

// In the event of an error in serializing or deserializing arguments or return values,
// we need to marshal an error object from Rust back to the caller.
@Structure.FieldOrder("code", "errorBuf")
internal open class UniffiRustCallStatusStruct
    @JvmOverloads
    constructor(
        @JvmField var code: Byte = 0,
        @JvmField var errorBuf: RustBufferStruct.ByValue = RustBufferStruct.ByValue(),
    ) : Structure() {
        // These subclasses let the same layout be passed either inline or as a pointer.
        class ByValue(code: Byte = 0, errorBuf: RustBufferStruct.ByValue = RustBufferStruct.ByValue()) :
            UniffiRustCallStatusStruct(code, errorBuf),
            Structure.ByValue
        class ByReference(code: Byte = 0, errorBuf: RustBufferStruct.ByValue = RustBufferStruct.ByValue()) : 
            UniffiRustCallStatusStruct(code, errorBuf),
            Structure.ByReference
    }
