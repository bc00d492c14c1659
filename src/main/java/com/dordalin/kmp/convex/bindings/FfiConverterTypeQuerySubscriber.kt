package com.dordalin.kmp.convex.bindings

import com.sun.jna.Pointer

/**
 * A subscriber crosses as its key in handleMap, carried as the pointer's address. The map holds it
 * until the native side hands the key back through the vtable's free.
 */
internal object FfiConverterTypeQuerySubscriber {
    internal val handleMap = UniffiHandleMap<QuerySubscriber>()

    fun lower(value: QuerySubscriber): Pointer = Pointer(handleMap.insert(value))
}
