package com.dordalin.kmp.convex.bindings

/**
 * Runs each registered Disposable once: when its Cleanable is cleaned, or after the value it was
 * registered with has become unreachable, whichever comes first.
 */
public class UniffiCleaner private constructor(private val cleaner: java.lang.ref.Cleaner) {
    public fun interface Cleanable {
        fun clean()
    }

    fun register(value: Any, destroyer: Disposable): Cleanable =
        Cleanable(cleaner.register(value) { destroyer.destroy() }::clean)

    public companion object {
        fun create(): UniffiCleaner = UniffiCleaner(java.lang.ref.Cleaner.create())
    }
}
