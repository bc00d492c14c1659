package com.dordalin.kmp.convex.bindings

import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * A string passed on its own crosses as its bare UTF-8 bytes. Inside a larger buffer it is written
 * after its byte length.
 */
internal object FfiConverterString {
    fun lower(value: kotlin.String): RustBufferStruct.ByValue =
        RustBufferHelper.lower { it.write(value.encodeToByteArray()) }

    fun lift(value: RustBufferStruct.ByValue): kotlin.String =
        RustBufferHelper.lift(value) { it.array().decodeToString() }

    fun write(value: kotlin.String, out: DataOutputStream) {
        val bytes = value.encodeToByteArray()
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    fun read(buf: ByteBuffer): kotlin.String {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes.decodeToString()
    }
}
