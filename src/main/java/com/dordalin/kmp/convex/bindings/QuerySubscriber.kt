package com.dordalin.kmp.convex.bindings

/**
 * Receives the results of a subscribed query, as JSON text.
 */
public interface QuerySubscriber {
    fun onUpdate(`value`: kotlin.String)

    /**
     * `value` holds the error's data for an application error, and is null otherwise.
     */
    fun onError(`message`: kotlin.String, `value`: kotlin.String?)
}
