package com.dordalin.kmp.convex.bindings

import com.sun.jna.Pointer
import kotlinx.atomicfu.getAndUpdate

/**
 * Owns a Rust-side subscription handle. As with MobileConvexClient, the handle is freed at most
 * once, through the cleanable, when the last holder of the call count lets it go.
 */
public open class SubscriptionHandle(protected val pointer: Pointer) : Disposable {
    private val wasDestroyed: kotlinx.atomicfu.AtomicBoolean = kotlinx.atomicfu.atomic(false)
    private val callCounter: kotlinx.atomicfu.AtomicLong = kotlinx.atomicfu.atomic(1L)

    // The destroyer captures the constructor's pointer, not this object.
    protected val cleanable: UniffiCleaner.Cleanable = UniffiLib.CLEANER.register(this, Disposable {
        uniffiRustCall() { status -> UniffiLib.INSTANCE.uniffi_convex_fn_free_subscriptionhandle(pointer, status) }
    })

    override fun destroy() {
        if (this.wasDestroyed.compareAndSet(false, true) && this.callCounter.decrementAndGet() == 0L) {
            cleanable.clean()
        }
    }

    /**
     * Ends the subscription: its subscriber gets no more updates.
     */
    fun `cancel`() {
        if (this.callCounter.getAndUpdate { if (it == 0L) 0L else it + 1L } == 0L) {
            throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
        }
        try {
            // The method consumes the clone it is given.
            val clone = uniffiRustCall() { status ->
                UniffiLib.INSTANCE.uniffi_convex_fn_clone_subscriptionhandle(pointer, status)
            }
            uniffiRustCall() { status ->
                UniffiLib.INSTANCE.uniffi_convex_fn_method_subscriptionhandle_cancel(clone, status)
            }
        } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }
}
