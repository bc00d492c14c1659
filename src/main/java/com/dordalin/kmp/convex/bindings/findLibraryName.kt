package com.dordalin.kmp.convex.bindings

/**
 * JNA resolves the name to the platform's file name, such as libconvex.so, on jna.library.path and
 * the system's library path.
 */
internal fun findLibraryName(componentName: kotlin.String): kotlin.String = componentName
