package com.dordalin.kmp.convex.bindings

import com.sun.jna.Callback

// Called when native code drops its last hold on a Kotlin object it knows by handle.
internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}
