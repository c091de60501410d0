/*
 * Integration tests that run KotlinSqsConnector against ElasticMq.client. Each test uses its own
 * queue name, so no test sees another's messages. Single lookups give Either, while batch sends,
 * deletes and visibility changes give Ior: Right holds everything that went through, and Both
 * pairs a map of failures to refused entries with the successes. The expected names show that a
 * dlq name puts -dlq before any .fifo suffix.
 */
package io.github.zennonor.sqs.impl.kotlin

import arrow.core.Either
import arrow.core.Ior
import arrow.core.nonEmptyListOf
import arrow.core.toNonEmptyListOrNull

import io.github.zennonor.sqs.ElasticMq
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.OutboundMessage
import io.github.zennonor.sqs.Queue
import io.github.zennonor.sqs.SqsConnector
import io.github.zennonor.sqs.SqsFailure
import io.github.zennonor.sqs.utils.resolveQueue

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KotlinSqsConnectorTest {
    /**
     * The cast throws ClassCastException if the factory returns another implementation, failing
     * every test at construction.
     */
    private val connector = SqsConnector(ElasticMq.client) as KotlinSqsConnector

    /**
     * getOrNull()!! turns a failed lookup or creation into a NullPointerException, so setup
     * failures fail the test instead of being ignored.
     */
    private suspend fun queue(name: String, createDlq: Boolean = false): Queue =
        connector.getOrCreateQueue(Queue.Name(name), createDlq).getOrNull()!!

    /**
     * A 30-second default visibility timeout keeps a received message hidden for the rest of a
     * test, so repeated receives don't return it again.
     */
    private suspend fun receive(queue: Queue, visibilityTimeout: Int = 30) =
        connector.receiveMessages(queue, 1.seconds, visibilityTimeout.seconds).getOrNull()!!

    @Test
    fun `getQueue gives a regular queue, a FIFO queue with its dlq, and a failure for a missing queue`() = runBlocking {
        val regular = queue("get-regular")
        assertEquals(Either.Right(regular), connector.getQueue(Queue.Name("get-regular")))
        assertFalse(regular is Queue.Fifo)
        queue("get.fifo", createDlq = true)
        val fifo = connector.getQueue(Queue.Name("get.fifo")).getOrNull() as Queue.Fifo
        assertEquals(Queue.Name("get-dlq.fifo"), fifo.dlq?.name)
        // A missing queue comes back as Left carrying the requested name, not as an exception.
        assertEquals(Either.Left(SqsFailure.QueueDoesNotExist(Queue.Name("missing"))), connector.getQueue(Queue.Name("missing")))
    }

    @Test
    fun `getOrCreateQueue creates a queue with its dlq once, then gets it`() = runBlocking {
        val created = queue("created", createDlq = true)
        assertEquals(Queue.Name("created-dlq"), created.dlq?.name)
        // The second call must return an equal queue, showing the existing queue and its dlq are
        // reused rather than created again.
        assertEquals(created, queue("created", createDlq = true))
    }

    @Test
    fun `sendMessages sends more than 10 messages`() = runBlocking {
        val queue = queue("send-many")
        // Fifteen messages exceed the SQS limit of ten entries per batch, so the connector has to
        // split the send and merge the results into one Right.
        val messages = (1..15).map { OutboundMessage("m$it") }.toNonEmptyListOrNull()!!
        assertEquals(Ior.Right(messages), connector.sendMessages(queue.url, messages))
        val received = mutableListOf<String>()
        // One receive may return only some of the messages, so the loop repeats until all 15 have
        // arrived.
        while (received.size < 15) received += receive(queue).map { it.content }
        // Sets are compared because a standard queue does not guarantee delivery order.
        assertEquals(messages.map { it.content }.toSet(), received.toSet())
    }

    @Test
    fun `sendMessages gives the refused entries beside those that went through`() = runBlocking {
        val queue = queue("send-partial.fifo")
        val sent = OutboundMessage("a", groupId = Message.GroupId("g"), deduplicationId = Message.Fifo.DeduplicationId("a"))
        // The second message has no group id, which a FIFO queue requires, so only that entry is
        // refused while the first one is sent.
        val result = connector.sendMessages(queue.url, nonEmptyListOf(sent, OutboundMessage("no group")))
        // The failure map is keyed by the refusal code, and each refused entry points back to its
        // OutboundMessage through reference.
        val refused = (result as Ior.Both).leftValue.getValue(SqsFailure.EntryRefused("MissingParameter"))
        assertEquals(listOf("no group"), refused.map { it.reference.content })
        assertEquals(nonEmptyListOf(sent), result.rightValue)
    }

    @Test
    fun `receiveMessages gives attributes, and group and deduplication ids from a FIFO queue`() = runBlocking {
        val regular = queue("receive")
        connector.sendMessages(regular.url, nonEmptyListOf(OutboundMessage("hello", mapOf("k" to "v"))))
        val message = receive(regular).single()
        assertEquals("hello" to mapOf("k" to "v"), message.content to message.attributes)
        assertNull(message.groupId)
        val fifo = queue("receive.fifo") as Queue.Fifo
        val ids = Message.GroupId("g") to Message.Fifo.DeduplicationId("d")
        connector.sendMessages(fifo.url, nonEmptyListOf(OutboundMessage("x", groupId = ids.first, deduplicationId = ids.second)))
        val fifoMessage = connector.receiveMessages(fifo, 1.seconds).getOrNull()!!.single()
        assertEquals(ids, fifoMessage.groupId to fifoMessage.deduplicationId)
    }

    @Test
    fun `deleteMessages removes the messages from the queue`() = runBlocking {
        val queue = queue("delete")
        connector.sendMessages(queue.url, nonEmptyListOf(OutboundMessage("x")))
        // A 1-second visibility timeout means an undeleted message would reappear during the
        // 1.5-second wait that follows, so an empty receive proves the delete worked.
        val handle = receive(queue, visibilityTimeout = 1).single().receiptHandle
        assertEquals(Ior.Right(nonEmptyListOf(handle)), connector.deleteMessages(queue.url, nonEmptyListOf(handle)))
        delay(1500)
        assertTrue(receive(queue).isEmpty())
    }

    @Test
    fun `extendMessageVisibility sets when a message is visible again`() = runBlocking {
        val queue = queue("visibility")
        connector.sendMessages(queue.url, nonEmptyListOf(OutboundMessage("x")))
        val message = receive(queue).single()
        val handles = nonEmptyListOf(message.receiptHandle)
        // Zero seconds makes the message visible at once, so the next receive returns it despite
        // the 30-second timeout it was received with.
        assertEquals(Ior.Right(handles), connector.extendMessageVisibility(queue.url, handles, 0.seconds))
        assertEquals(message.id, receive(queue).single().id)
    }

    @Test
    fun `resolveQueue returns once the queue appears, retrying after about 10 seconds`() = runBlocking {
        val resolved = async { connector.resolveQueue("appears") }
        // The queue does not exist yet, so after half a second the resolution must still be
        // pending.
        delay(500)
        assertFalse(resolved.isCompleted)
        val queue = queue("appears")
        // Twenty seconds leaves room for the roughly 10-second retry interval before the created
        // queue is found.
        assertEquals(queue, withTimeout(20.seconds) { resolved.await() })
    }
}
