package com.dordalin.kmp.convex.bindings

import java.nio.ByteBuffer

/**
 * A flag byte, 0 for null and 1 for a value, then the value as FfiConverterString writes it.
 */
internal object FfiConverterOptionalString {
    fun lower(value: kotlin.String?): RustBufferStruct.ByValue = RustBufferHelper.lower { out ->
        out.writeBoolean(value != null)
        value?.let { FfiConverterString.write(it, out) }
    }

    fun lift(value: RustBufferStruct.ByValue): kotlin.String? = RustBufferHelper.lift(value, ::read)

    fun read(buf: ByteBuffer): kotlin.String? = if (buf.get().toInt() == 0) null else FfiConverterString.read(buf)
}
