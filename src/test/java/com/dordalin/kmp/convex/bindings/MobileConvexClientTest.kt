/*
 * Checks the client end to end. Each test builds clients on its own random URL, calls functions by
 * name with JSON-text args, and compares the JSON text that comes back. Subscriptions are observed
 * through Recorder, which logs updates and errors in the order they arrive. The last tests check
 * what cancel, close and a client without a native handle do.
 */
package com.dordalin.kmp.convex.bindings

import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/**
 * Runs each job through MobileConvexClient and the stand-in library stubs/convex.c.
 */
class MobileConvexClientTest {
    // The stand-in keeps one deployment per URL, so each test gets its own.
    private val url = "https://${UUID.randomUUID()}.test"

    /**
     * Logs each update, and each error as "error: message, value", in one list. A caller may pass
     * the list in, so that it outlives the recorder.
     */
    private class Recorder(val updates: MutableList<String> = mutableListOf()) : QuerySubscriber {
        override fun onUpdate(value: String) {
            updates += value
        }

        override fun onError(message: String, value: String?) {
            updates += "error: $message, $value"
        }
    }

    /**
     * Every client made here uses this test's URL, so two clients in one test share the same data.
     */
    private fun client() = MobileConvexClient(url, "test")

    /**
     * The tests show the result is the stored message count as JSON text.
     */
    private suspend fun MobileConvexClient.send(body: String) = mutation("messages:send", mapOf("body" to body))

    private suspend fun MobileConvexClient.list() = query("messages:list", mapOf())

    @Test
    fun connectMakesAClientOfTheDeployment() = runBlocking {
        // A fresh deployment lists no messages.
        client().use { assertEquals("[]", it.list()) }
    }

    @Test
    fun queryReturnsTheDataThatAnotherClientOfTheDeploymentWrote() = runBlocking {
        // The writer is closed before the reader is made, so the data outlives the client that
        // wrote it.
        client().use { writer -> writer.send("\"hi\"") }
        client().use { assertEquals("""[{"author":null,"body":"hi"}]""", it.list()) }
    }

    @Test
    fun mutationStoresEveryArgInOrderAndReturnsTheCount() = runBlocking {
        client().use { client ->
            assertEquals("1", client.send("1"))
            // linkedMapOf fixes the iteration order in which the map is lowered, so tag comes
            // before body in the stored message.
            assertEquals("2", client.mutation("messages:send", linkedMapOf("tag" to "[1,2]", "body" to "{\"x\":2}")))
            assertEquals("""[{"author":null,"body":1},{"author":null,"tag":[1,2],"body":{"x":2}}]""", client.list())
        }
    }

    @Test
    fun actionReturnsItsResult() = runBlocking {
        client().use { client ->
            client.send("1")
            client.send("2")
            // Clearing answers how many messages it removed, here 2.
            assertEquals("2", client.action("messages:clear", mapOf()))
            assertEquals("[]", client.list())
        }
    }

    @Test
    fun failedCallsThrowClientExceptionWithDataOnlyForApplicationErrors() = runBlocking {
        client().use { client ->
            val application = assertFailsWith<ClientException> { client.mutation("messages:send", mapOf("tag" to "1")) }
            assertEquals("body is required", application.message)
            assertEquals("\"body is required\"", application.data)
            // Each name is used with a call kind it does not exist for, so each call fails as a
            // non-application error with null data.
            val calls = mapOf<String, suspend () -> String>(
                "messages:missing" to { client.query("messages:missing", mapOf()) },
                "messages:list" to { client.mutation("messages:list", mapOf()) },
                "messages:send" to { client.action("messages:send", mapOf("body" to "1")) },
            )
            for ((name, call) in calls) {
                val server = assertFailsWith<ClientException> { call() }
                assertEquals("Could not find public function for '$name'", server.message)
                assertNull(server.data)
            }
            // None of the failed calls stored anything.
            assertEquals("[]", client.list())
        }
    }

    @Test
    fun setAuthSetsTheAuthorOfLaterCallsAndNullClearsIt() = runBlocking {
        client().use { client ->
            client.setAuth("alice")
            client.send("1")
            client.setAuth(null)
            client.send("2")
            assertEquals("""[{"author":"alice","body":1},{"author":null,"body":2}]""", client.list())
        }
    }

    @Test
    fun stringsThatAreEmptyOrNotAsciiComeBackUnchanged() = runBlocking {
        client().use { client ->
            client.setAuth("")
            client.mutation("messages:send", mapOf("body" to "\"ünï ✓ 🚀\"", "" to "\"\""))
            assertEquals("""[{"author":"","body":"ünï ✓ 🚀","":""}]""", client.list())
            // A non-ASCII function name must also come back intact, inside the error message.
            val error = assertFailsWith<ClientException> { client.query("überall", mapOf()) }
            assertEquals("Could not find public function for 'überall'", error.message)
        }
    }

    @Test
    fun subscriberGetsTheResultNowAfterEachChangeAndTheErrorOfAFailingQuery() = runBlocking {
        client().use { client ->
            val subscriber = Recorder()
            val failing = Recorder()
            // The subscriber receives the current result, [], as soon as it subscribes.
            client.subscribe("messages:list", mapOf(), subscriber)
            client.subscribe("messages:missing", mapOf(), failing)
            // A write from another client also reaches this subscriber.
            client().use { it.send("1") }
            client.action("messages:clear", mapOf())
            // Three results in order: the one at subscribe time, the one after the send, and the
            // one after the clear.
            assertEquals(listOf("[]", """[{"author":null,"body":1}]""", "[]"), subscriber.updates)
            assertEquals("error: Could not find public function for 'messages:missing', null", failing.updates[0])
        }
    }

    @Test
    fun aThrowingSubscriberIsReportedWithoutStoppingTheOthers() = runBlocking {
        client().use { client ->
            client.subscribe("messages:list", mapOf(), object : QuerySubscriber {
                // This exception is written into the call status rather than crossing into native
                // code.
                override fun onUpdate(value: String) = throw IllegalStateException("subscriber failed")
                override fun onError(message: String, value: String?) = Unit
            })
            val subscriber = Recorder()
            client.subscribe("messages:list", mapOf(), subscriber)
            assertEquals("1", client.send("1"))
            // The initial [] and the result after the send show that the other subscriber kept
            // receiving updates.
            assertEquals(2, subscriber.updates.size)
        }
    }

    /**
     * The subscriber is only referenced inside this function, so once it returns the test holds
     * only a weak reference.
     */
    private suspend fun subscribeAndCancel(client: MobileConvexClient, updates: MutableList<String>): WeakReference<QuerySubscriber> {
        val subscriber = Recorder(updates)
        client.subscribe("messages:list", mapOf(), subscriber).cancel()
        return WeakReference(subscriber)
    }

    @Test
    fun cancelEndsTheUpdatesAndReleasesTheSubscriber() = runBlocking {
        client().use { client ->
            val updates = mutableListOf<String>()
            val subscriber = subscribeAndCancel(client, updates)
            client.send("1")
            // Only the result delivered at subscribe time arrived; the send after cancel produced
            // nothing.
            assertEquals(listOf("[]"), updates)
            // A single System.gc call need not collect the subscriber, so the loop retries,
            // sleeping 10 ms between tries, for about a second at most.
            repeat(100) {
                if (subscriber.get() != null) {
                    System.gc()
                    Thread.sleep(10)
                }
            }
            // The subscriber can only be collected once it has been removed from
            // FfiConverterTypeQuerySubscriber.handleMap, which holds it strongly.
            assertNull(subscriber.get())
        }
    }

    @Test
    fun closeFreesTheClientOnceAndLaterCallsFail() = runBlocking {
        val client = client()
        val subscriber = Recorder()
        client.subscribe("messages:list", mapOf(), subscriber)
        client.close()
        // The second close and the destroy must do nothing more; only the later call fails.
        client.close()
        client.destroy()
        assertFailsWith<IllegalStateException> { client.list() }
        // Freeing the native client ended its subscription.
        client().use { it.send("1") }
        // Only the initial [] arrived, since the send came after the client was freed.
        assertEquals(listOf("[]"), subscriber.updates)
    }

    @Test
    fun aFakeClientHasNoHandleButASubclassCanAnswer() = runBlocking {
        // The fake is built without a native handle, and it overrides query so that no native call
        // is made.
        val fake = object : MobileConvexClient(NoPointer) {
            override suspend fun query(name: String, args: Map<String, String>) = "fake"
        }
        assertEquals("fake", fake.query("messages:list", mapOf()))
        // Without an override, the call needs the native handle, which this object lacks, so it
        // fails with NullPointerException.
        assertFailsWith<NullPointerException> { MobileConvexClient(NoPointer).list() }
        // The test's return type follows runBlocking's last expression, so Unit stops it from
        // being the caught exception.
        Unit
    }
}
