package com.dordalin.kmp.convex.bindings

/**
 * The entry count, then each key followed by its value, in the map's iteration order.
 */
internal object FfiConverterMapStringString {
    fun lower(value: Map<kotlin.String, kotlin.String>): RustBufferStruct.ByValue = RustBufferHelper.lower { out ->
        out.writeInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, out)
            FfiConverterString.write(v, out)
        }
    }
}
