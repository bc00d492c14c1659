/*
 * Native signature for delivering a query error: the subscriber's key, the message and optional
 * data buffers, and a call status.
 */
package com.dordalin.kmp.convex.bindings

import com.sun.jna.Callback
import com.sun.jna.Pointer

// The vtable's onError.
internal interface UniffiCallbackInterfaceQuerySubscriberMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `message`: RustBufferStruct.ByValue,
        `value`: RustBufferStruct.ByValue,
        uniffiOutReturn: Pointer,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    )
}
