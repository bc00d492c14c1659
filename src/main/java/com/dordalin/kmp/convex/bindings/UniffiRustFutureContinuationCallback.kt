package com.dordalin.kmp.convex.bindings

import com.sun.jna.Callback

// Callback to handle async functions
internal interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * Native code invokes this with the callbackData that was given to poll, together with the
     * poll result.
     */
    fun callback(`data`: Long, `pollResult`: Byte)
}
