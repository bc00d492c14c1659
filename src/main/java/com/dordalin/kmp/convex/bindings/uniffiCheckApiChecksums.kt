package com.dordalin.kmp.convex.bindings

/**
 * Each checksum stands for one function's signature as these bindings declare it. A library built
 * from another version of the interface answers other values.
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    val expected = mapOf(
        lib::uniffi_convex_checksum_method_mobileconvexclient_action to 37251,
        lib::uniffi_convex_checksum_method_mobileconvexclient_mutation to 10884,
        lib::uniffi_convex_checksum_method_mobileconvexclient_query to 52803,
        lib::uniffi_convex_checksum_method_mobileconvexclient_set_auth to 4419,
        lib::uniffi_convex_checksum_method_mobileconvexclient_subscribe to 28150,
        lib::uniffi_convex_checksum_method_querysubscriber_on_error to 61027,
        lib::uniffi_convex_checksum_method_querysubscriber_on_update to 19473,
        lib::uniffi_convex_checksum_method_subscriptionhandle_cancel to 44290,
        lib::uniffi_convex_checksum_constructor_mobileconvexclient_new to 9311,
    )
    for ((checksum, value) in expected) {
        if (checksum() != value.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
    }
}
