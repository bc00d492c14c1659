/*
 * Routes native calls to Kotlin QuerySubscriber objects, each arriving with a Long handle that is
 * looked up in FfiConverterTypeQuerySubscriber.handleMap. onError and onUpdate lift their
 * RustBuffer arguments to strings and run the subscriber through uniffiTraitInterfaceCall, which
 * reports the outcome in uniffiCallStatus; uniffiFree drops the handle from the map. The three
 * objects form vtable, which register passes to the native library during UniffiLib.INSTANCE
 * initialisation.
 */
package com.dordalin.kmp.convex.bindings

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceQuerySubscriber {
    internal object onError : UniffiCallbackInterfaceQuerySubscriberMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `message`: RustBufferStruct.ByValue,
            `value`: RustBufferStruct.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
        ) {
            val uniffiObj = FfiConverterTypeQuerySubscriber.handleMap.get(uniffiHandle)
            // Lifting sits inside makeCall, so conversion and the subscriber call run under
            // uniffiTraitInterfaceCall together.
            val makeCall = {
                uniffiObj.onError(FfiConverterString.lift(`message`), FfiConverterOptionalString.lift(`value`))
            }
            // Both methods return Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }

    internal object onUpdate : UniffiCallbackInterfaceQuerySubscriberMethod1 {
        override fun callback(
            `uniffiHandle`: Long,
            `value`: RustBufferStruct.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatusStruct.ByReference,
        ) {
            val uniffiObj = FfiConverterTypeQuerySubscriber.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.onUpdate(FfiConverterString.lift(`value`))
            }
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeQuerySubscriber.handleMap.remove(handle)
        }
    }

    /**
     * The table is held in a field, so the JNA callback objects stay reachable while native code
     * keeps it.
     */
    internal val vtable =
        UniffiVTableCallbackInterfaceQuerySubscriberStruct(
            onError,
            onUpdate,
            uniffiFree,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_convex_fn_init_callback_vtable_querysubscriber(vtable)
    }
}
