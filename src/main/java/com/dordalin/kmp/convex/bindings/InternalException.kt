package com.dordalin.kmp.convex.bindings

/**
 * Thrown when a native call fails in a way that its declaration does not describe.
 */
public class InternalException(message: kotlin.String) : kotlin.Exception(message)
