/*
 * Turns a native subscription pointer into the SubscriptionHandle owning it.
 */
package com.dordalin.kmp.convex.bindings

import com.sun.jna.Pointer

internal object FfiConverterTypeSubscriptionHandle {
    fun lift(value: Pointer): SubscriptionHandle = SubscriptionHandle(value)
}
