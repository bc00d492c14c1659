/*
 * Binds Kotlin through JNA to the native library named "convex", declaring each exported C
 * function the Kotlin side calls: object clone and free, the client constructor and its methods,
 * QuerySubscriber callback registration, RustBuffer memory management, one
 * poll/cancel/free/complete set per future return type, and checksum and contract-version probes.
 * JNA resolves each method by its exact name, so names, parameter order and types must match the
 * native exports. INSTANCE loads the library on first access, runs the contract-version and
 * checksum checks, then registers the subscriber vtable before returning. Client methods return a
 * Long future handle that is then driven through the future functions for the matching return
 * type.
 */
package com.dordalin.kmp.convex.bindings

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Native.load returns a proxy implementing this interface, and each call is forwarded to the
 * native symbol of the same name, so renaming a method breaks that lookup.
 */
internal interface UniffiLib : Library {
    /**
     * Clone and free work on opaque object pointers, and failures are reported by the native side
     * through uniffiCallStatus rather than as Kotlin exceptions.
     */
    fun uniffi_convex_fn_clone_mobileconvexclient(
        `ptr`: Pointer?,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Pointer?

    fun uniffi_convex_fn_free_mobileconvexclient(
        `ptr`: Pointer?,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Unit

    /**
     * Both arguments arrive as RustBuffer values holding serialized data, and the returned pointer
     * is the new client object.
     */
    fun uniffi_convex_fn_constructor_mobileconvexclient_new(
        `deploymentUrl`: RustBufferStruct.ByValue,
        `clientId`: RustBufferStruct.ByValue,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Pointer?

    fun uniffi_convex_fn_method_mobileconvexclient_action(
        `ptr`: Pointer?,
        `name`: RustBufferStruct.ByValue,
        `args`: RustBufferStruct.ByValue,
    ): Long

    /**
     * Like action, mutation and query take no call status and return at once with a Long future
     * handle; the result and any error are collected later through the rust_future functions.
     */
    fun uniffi_convex_fn_method_mobileconvexclient_mutation(
        `ptr`: Pointer?,
        `name`: RustBufferStruct.ByValue,
        `args`: RustBufferStruct.ByValue,
    ): Long

    fun uniffi_convex_fn_method_mobileconvexclient_query(
        `ptr`: Pointer?,
        `name`: RustBufferStruct.ByValue,
        `args`: RustBufferStruct.ByValue,
    ): Long

    /**
     * This also returns a future handle rather than a result.
     */
    fun uniffi_convex_fn_method_mobileconvexclient_set_auth(
        `ptr`: Pointer?,
        `token`: RustBufferStruct.ByValue,
    ): Long

    /**
     * subscriber is the lowered QuerySubscriber; its onUpdate and onError later arrive through the
     * vtable registered at load, not through this call.
     */
    fun uniffi_convex_fn_method_mobileconvexclient_subscribe(
        `ptr`: Pointer?,
        `name`: RustBufferStruct.ByValue,
        `args`: RustBufferStruct.ByValue,
        `subscriber`: Pointer?,
    ): Long

    fun uniffi_convex_fn_clone_querysubscriber(
        `ptr`: Pointer?,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Pointer?

    fun uniffi_convex_fn_free_querysubscriber(
        `ptr`: Pointer?,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Unit

    /**
     * JNA passes Structure arguments by reference, so this receives a pointer to the table; it is
     * called once from INSTANCE initialisation.
     */
    fun uniffi_convex_fn_init_callback_vtable_querysubscriber(
        `vtable`: UniffiVTableCallbackInterfaceQuerySubscriberStruct,
    ): Unit

    /**
     * These invoke a native-side QuerySubscriber directly, the reverse direction of the vtable
     * callbacks.
     */
    fun uniffi_convex_fn_method_querysubscriber_on_error(
        `ptr`: Pointer?,
        `message`: RustBufferStruct.ByValue,
        `value`: RustBufferStruct.ByValue,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Unit

    fun uniffi_convex_fn_method_querysubscriber_on_update(
        `ptr`: Pointer?,
        `value`: RustBufferStruct.ByValue,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Unit

    fun uniffi_convex_fn_clone_subscriptionhandle(
        `ptr`: Pointer?,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Pointer?

    fun uniffi_convex_fn_free_subscriptionhandle(
        `ptr`: Pointer?,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Unit

    /**
     * cancel acts on the handle object; freeing the handle is a separate call to
     * free_subscriptionhandle.
     */
    fun uniffi_convex_fn_method_subscriptionhandle_cancel(
        `ptr`: Pointer?,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Unit

    /**
     * RustBuffer memory belongs to the native allocator, so buffers are created with alloc or
     * from_bytes and returned through ffi_convex_rustbuffer_free.
     */
    fun ffi_convex_rustbuffer_alloc(
        `size`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): RustBufferStruct.ByValue

    fun ffi_convex_rustbuffer_from_bytes(
        `bytes`: ForeignBytesStruct.ByValue,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): RustBufferStruct.ByValue

    fun ffi_convex_rustbuffer_free(
        `buf`: RustBufferStruct.ByValue,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Unit

    /**
     * reserve takes the buffer by value and returns a buffer struct, and code growing a buffer
     * continues with the returned one.
     */
    fun ffi_convex_rustbuffer_reserve(
        `buf`: RustBufferStruct.ByValue,
        `additional`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): RustBufferStruct.ByValue

    /**
     * Each return type has four future functions used in order: poll registers callback with
     * callbackData and is repeated until the callback reports readiness through pollResult;
     * complete then yields the value and fills the call status; and free releases the handle.
     * cancel may be used to abandon the future.
     */
    fun ffi_convex_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_u8(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_u8(`handle`: Long): Unit

    /**
     * Unsigned results use the signed JVM type of the same width, so a u8 of 200 comes back as the
     * Byte -56 and must be reinterpreted by the reader.
     */
    fun ffi_convex_rust_future_complete_u8(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Byte

    fun ffi_convex_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_i8(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_i8(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_i8(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Byte

    fun ffi_convex_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_u16(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_u16(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_u16(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Short

    fun ffi_convex_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_i16(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_i16(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_i16(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Short

    fun ffi_convex_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_u32(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_u32(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_u32(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Int

    fun ffi_convex_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_i32(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_i32(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_i32(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Int

    fun ffi_convex_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_u64(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_u64(`handle`: Long): Unit

    /**
     * u64 shares Long with i64, so 2^64 − 1 arrives as -1.
     */
    fun ffi_convex_rust_future_complete_u64(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Long

    fun ffi_convex_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_i64(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_i64(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_i64(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Long

    fun ffi_convex_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_f32(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_f32(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_f32(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Float

    fun ffi_convex_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_f64(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_f64(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_f64(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Double

    fun ffi_convex_rust_future_poll_pointer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_pointer(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_pointer(`handle`: Long): Unit

    fun ffi_convex_rust_future_complete_pointer(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Pointer?

    fun ffi_convex_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_rust_buffer(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_rust_buffer(`handle`: Long): Unit

    /**
     * Buffer results carry serialized return data for the caller to lift.
     */
    fun ffi_convex_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): RustBufferStruct.ByValue

    fun ffi_convex_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_convex_rust_future_cancel_void(`handle`: Long): Unit

    fun ffi_convex_rust_future_free_void(`handle`: Long): Unit

    /**
     * The void variant returns Unit, so only the call status tells success from failure.
     */
    fun ffi_convex_rust_future_complete_void(
        `handle`: Long,
        uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
    ): Unit

    /**
     * These are read by uniffiCheckApiChecksums during INSTANCE initialisation to compare the
     * bindings against the loaded library.
     */
    fun uniffi_convex_checksum_method_mobileconvexclient_action(): Short

    fun uniffi_convex_checksum_method_mobileconvexclient_mutation(): Short

    fun uniffi_convex_checksum_method_mobileconvexclient_query(): Short

    fun uniffi_convex_checksum_method_mobileconvexclient_set_auth(): Short

    fun uniffi_convex_checksum_method_mobileconvexclient_subscribe(): Short

    fun uniffi_convex_checksum_method_querysubscriber_on_error(): Short

    fun uniffi_convex_checksum_method_querysubscriber_on_update(): Short

    fun uniffi_convex_checksum_method_subscriptionhandle_cancel(): Short

    fun uniffi_convex_checksum_constructor_mobileconvexclient_new(): Short

    /**
     * This is read by uniffiCheckContractApiVersion before the checksum check.
     */
    fun ffi_convex_uniffi_contract_version(): Int

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the library is loaded once even under
         * concurrent first access; if any step throws, no value is stored and the next access
         * retries the whole block.
         */
        internal val INSTANCE: UniffiLib by lazy {
            val componentName = "convex"
            // Native.load throws UnsatisfiedLinkError when the library cannot be found.
            val lib = Native.load(findLibraryName(componentName), UniffiLib::class.java)
            // The checks run before register, so an exception from either of them leaves the
            // vtable unregistered.
            uniffiCheckContractApiVersion(lib)
            uniffiCheckApiChecksums(lib)
            // Registering here means any code reaching native functions through INSTANCE already
            // has the subscriber callbacks in place.
            uniffiCallbackInterfaceQuerySubscriber.register(lib)
            lib
        }

        /**
         * It is created on first use only, independently of loading the native library.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }
}
