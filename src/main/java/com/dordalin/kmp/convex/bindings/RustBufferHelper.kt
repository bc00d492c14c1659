package com.dordalin.kmp.convex.bindings

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Moves values in and out of RustBuffer values. Numbers are big-endian, as DataOutputStream writes
 * them and ByteBuffer reads them by default.
 */
internal object RustBufferHelper {
    /**
     * The buffer is allocated by the native library, which takes ownership of it when it is
     * passed in.
     */
    fun lower(write: (DataOutputStream) -> Unit): RustBufferStruct.ByValue {
        val bytes = ByteArrayOutputStream().also { write(DataOutputStream(it)) }.toByteArray()
        val buf = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_convex_rustbuffer_alloc(bytes.size.toLong(), status)
        }
        buf.data?.write(0, bytes, 0, bytes.size)
        buf.len = bytes.size.toLong()
        return buf
    }

    /**
     * Reads a buffer that native code handed over, then frees it.
     */
    fun <T> lift(buf: RustBufferStruct.ByValue, read: (ByteBuffer) -> T): T {
        try {
            return read(ByteBuffer.wrap(buf.data?.getByteArray(0, buf.len.toInt()) ?: ByteArray(0)))
        } finally {
            free(buf)
        }
    }

    fun free(buf: RustBufferStruct.ByValue) = uniffiRustCall() { status ->
        UniffiLib.INSTANCE.ffi_convex_rustbuffer_free(buf, status)
    }
}
