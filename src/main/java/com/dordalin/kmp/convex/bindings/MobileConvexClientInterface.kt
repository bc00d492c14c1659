package com.dordalin.kmp.convex.bindings

/**
 * Arguments map each name to one JSON value as text, and results are JSON text. A failed call
 * throws ClientException.
 */
public interface MobileConvexClientInterface {
    suspend fun `action`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String

    suspend fun `mutation`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String

    suspend fun `query`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String

    /**
     * Later calls run as the identity of `token`; null clears it.
     */
    suspend fun `setAuth`(`token`: kotlin.String?)

    suspend fun `subscribe`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>, `subscriber`: QuerySubscriber): SubscriptionHandle
}
