package com.dordalin.kmp.convex.bindings

/**
 * Marks the constructors that build an object without a native handle, such as for fakes in tests.
 */
public object NoPointer
