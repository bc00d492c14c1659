/*
 * Gives the native layout of the QuerySubscriber callback table, whose three callback fields the
 * native side calls for errors, updates and handle release.
 */
package com.dordalin.kmp.convex.bindings

import com.sun.jna.Structure

/**
 * Field order fixes the C member order, so reordering would make native code call the wrong
 * callback.
 */
@Structure.FieldOrder("onError", "onUpdate", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceQuerySubscriberStruct
    @JvmOverloads
    constructor(
        @JvmField var onError: UniffiCallbackInterfaceQuerySubscriberMethod0? = null,
        @JvmField var onUpdate: UniffiCallbackInterfaceQuerySubscriberMethod1? = null,
        @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : Structure() {
        class UniffiByValue(
            onError: UniffiCallbackInterfaceQuerySubscriberMethod0?,
            onUpdate: UniffiCallbackInterfaceQuerySubscriberMethod1?,
            uniffiFree: UniffiCallbackInterfaceFree?,
        ) : UniffiVTableCallbackInterfaceQuerySubscriberStruct(onError, onUpdate, uniffiFree),
            Structure.ByValue
    }
