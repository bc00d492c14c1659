/*
 * Native signature for delivering a query result: the subscriber's key, the JSON text buffer, and
 * a call status.
 */
package com.dordalin.kmp.convex.bindings

import com.sun.jna.Callback
import com.sun.jna.Pointer

// The vtable's onUpdate.
internal interface UniffiCallbackInterfaceQuerySubscriberMethod1 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `value`: RustBufferStruct.ByValue,
        uniffiOutReturn: Pointer,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    )
}
