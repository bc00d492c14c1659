/*
 * Runs one session: subscribes to the message list, sends two messages as a signed-in user, reads
 * them back, shows a failing send, then clears and cancels.
 */
package com.dordalin.kmp.convex.bindings

import kotlinx.coroutines.runBlocking

/**
 * Shows a caller's use of the client: `args[0]` is the deployment URL and `args[1]` a message body.
 */
fun main(args: Array<String>) = runBlocking {
    // Each arg value must be one JSON value, so the body is escaped and quoted: the input a"b
    // becomes "a\"b".
    val body = "\"" + args[1].replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    MobileConvexClient(args[0], "example").use { client ->
        val subscription = client.subscribe("messages:list", mapOf(), object : QuerySubscriber {
            override fun onUpdate(value: String) = println("update: $value")
            override fun onError(message: String, value: String?) = println("update failed: $message $value")
        })
        client.setAuth("example-user")
        println("sent: " + client.mutation("messages:send", mapOf("body" to body)))
        println("sent: " + client.mutation("messages:send", mapOf("body" to "\"second\"", "tag" to "2")))
        println("list: " + client.query("messages:list", mapOf()))
        try {
            // Sending with no body is an application error, so the exception's data is set.
            client.mutation("messages:send", mapOf())
        } catch (e: ClientException) {
            println("send without body failed: ${e.message}, data ${e.data}")
        }
        println("cleared: " + client.action("messages:clear", mapOf()))
        subscription.cancel()
    }
}
