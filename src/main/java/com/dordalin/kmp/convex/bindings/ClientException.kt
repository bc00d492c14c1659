package com.dordalin.kmp.convex.bindings

/**
 * Thrown by a failed query, mutation or action. `data` holds an application error's data as JSON,
 * and is null for other errors.
 */
public class ClientException(message: kotlin.String, val `data`: kotlin.String?) : kotlin.Exception(message)
