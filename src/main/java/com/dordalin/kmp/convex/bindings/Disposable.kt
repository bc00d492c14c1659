package com.dordalin.kmp.convex.bindings

/**
 * Frees a native resource in destroy. Closing destroys, unless the implementation overrides close.
 */
public fun interface Disposable : AutoCloseable {
    fun destroy()

    override fun close() = destroy()
}
