package com.dordalin.kmp.convex.bindings

import com.sun.jna.Pointer

/**
 * Owns a Rust-side client handle. The handle is freed at most once, through the cleanable, when
 * the last holder of the call count lets it go.
 */
public open class MobileConvexClient: Disposable, MobileConvexClientInterface {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The cleaner action holds only the pointer, not this object, so registering it does not
        // keep the object alive.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // With a null pointer the destroyer frees nothing, and any method call fails in
        // uniffiClonePointer on the null assertion.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(null))
    }

    /**
     * Throws a null-pointer exception if the Rust constructor hands back no handle.
     */
    constructor(deploymentUrl: kotlin.String, clientId: kotlin.String) :
        this(
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_convex_fn_constructor_mobileconvexclient_new(
        FfiConverterString.lower(deploymentUrl),FfiConverterString.lower(clientId),status)
}!!)

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: kotlinx.atomicfu.AtomicBoolean = kotlinx.atomicfu.atomic(false)
    /**
     * Starts at 1 for the object's own reference, which destroy gives up. Example: created at 1, a
     * call in flight raises it to 2, destroy lowers it to 1, and the call finishing lowers it to 0
     * and frees the handle.
     */
    private val callCounter: kotlinx.atomicfu.AtomicLong = kotlinx.atomicfu.atomic(1L)

    private val lock = java.util.concurrent.locks.ReentrantLock()

    /**
     * Shadows the standard synchronized so that close takes this explicit lock.
     */
    private fun <T>synchronized(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    override fun close() {
        // The lock serializes concurrent close calls. destroy alone is already single-shot through
        // wasDestroyed.
        this.synchronized { this.destroy() }
    }

    /**
    * Internal helper for safely calling methods on the underlying Rust object
    *
    * This helper increments the call counter before calling `block` and ensures that we decrement it
    * afterwards.  If the use-counter is 0 (meaning the Rust object has been freed) then it will
    * raise an exception rather than passing a free pointer to Rust code.
    */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Retries when another thread changes the count between the read and the compare-and-set.
        do {
            val c = this.callCounter.value
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses the call rather than letting the count wrap past Long.MAX_VALUE, where it
            // could later fall back to 0 and free the handle while calls still hold it.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
            // It's safe to increment from a non-0 value, since the count can only be
            // consumed when it hits 1, after which it won't be incremented again.
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        try {
            // The block receives a fresh clone of the handle, never the stored pointer itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiPointerDestroyer(private val pointer: Pointer?): Disposable {
        override fun destroy() {
            // A null pointer comes only from the noPointer constructor and has nothing to free.
            pointer?.let { ptr ->
                uniffiRustCall() { status ->
                    UniffiLib.INSTANCE.uniffi_convex_fn_free_mobileconvexclient(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_convex_fn_clone_mobileconvexclient(pointer!!, status)
}!!
    }

    @Throws(ClientException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `action`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String {
        // The count covers only the call that creates the Rust future. It is decremented before
        // the future is polled, so awaiting does not hold off destroy.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convex_fn_method_mobileconvexclient_action(
        it,
        FfiConverterString.lower(`name`),
        FfiConverterMapStringString.lower(`args`),
    )
},
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_free_rust_buffer(future) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_cancel_rust_buffer(future) },
            // lift function
            { FfiConverterString.lift(it) },
            // Error FFI converter
            ClientExceptionErrorHandler,
        )
    }


    @Throws(ClientException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `mutation`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convex_fn_method_mobileconvexclient_mutation(
        it,
        FfiConverterString.lower(`name`),
        FfiConverterMapStringString.lower(`args`),
    )
},
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_free_rust_buffer(future) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_cancel_rust_buffer(future) },
            // lift function
            { FfiConverterString.lift(it) },
            // Error FFI converter
            ClientExceptionErrorHandler,
        )
    }


    @Throws(ClientException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `query`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convex_fn_method_mobileconvexclient_query(
        it,
        FfiConverterString.lower(`name`),
        FfiConverterMapStringString.lower(`args`),
    )
},
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_free_rust_buffer(future) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_cancel_rust_buffer(future) },
            // lift function
            { FfiConverterString.lift(it) },
            // Error FFI converter
            ClientExceptionErrorHandler,
        )
    }


    @Throws(ClientException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setAuth`(`token`: kotlin.String?) {
        // A null token is lowered as an absent optional, and the void future lifts to Unit.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convex_fn_method_mobileconvexclient_set_auth(
        it,
        FfiConverterOptionalString.lower(`token`),
    )
},
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_free_void(future) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_cancel_void(future) },
            // lift function
            { Unit },
            // Error FFI converter
            ClientExceptionErrorHandler,
        )
    }


    @Throws(ClientException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `subscribe`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>, `subscriber`: QuerySubscriber): SubscriptionHandle {
        // The future must yield a non-null pointer, or lifting the SubscriptionHandle throws a
        // null-pointer exception.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convex_fn_method_mobileconvexclient_subscribe(
        it,
        FfiConverterString.lower(`name`),
        FfiConverterMapStringString.lower(`args`),
        FfiConverterTypeQuerySubscriber.lower(`subscriber`),
    )
},
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_convex_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_free_pointer(future) },
            { future -> UniffiLib.INSTANCE.ffi_convex_rust_future_cancel_pointer(future) },
            // lift function
            { FfiConverterTypeSubscriptionHandle.lift(it!!) },
            // Error FFI converter
            ClientExceptionErrorHandler,
        )
    }




    public companion object
}
