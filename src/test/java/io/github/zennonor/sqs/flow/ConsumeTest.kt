/*
 * Tests consume end to end against the shared ElasticMQ server, each test on a queue with its own
 * name so messages do not leak between tests; a test waits until its consumer has seen the
 * expected messages, drains, and checks through left that deleted messages are gone.
 */
package io.github.zennonor.sqs.flow

import arrow.core.nonEmptyListOf
import arrow.core.toNonEmptyListOrNull

import aws.sdk.kotlin.services.sqs.getQueueAttributes
import aws.sdk.kotlin.services.sqs.model.QueueAttributeName

import io.github.zennonor.sqs.ElasticMq
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import io.github.zennonor.sqs.MessageConsumer.Action.Delete
import io.github.zennonor.sqs.OutboundMessage
import io.github.zennonor.sqs.Queue
import io.github.zennonor.sqs.SqsConnector
import io.github.zennonor.sqs.impl.kotlin.KotlinSqsConnector

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * Each test fails after 30 seconds, so a consumer that never sees its messages does not hang the
 * run.
 */
@Timeout(30)
class ConsumeTest {
    private val connector = SqsConnector(ElasticMq.client) as KotlinSqsConnector

    /**
     * A new queue holding [bodies]; on a FIFO queue a body's first letter is its group.
     */
    private suspend fun queue(name: String, vararg bodies: String): Queue {
        // getOrNull()!! throws on a failed lookup or creation, failing the test at once.
        val queue = connector.getOrCreateQueue(Queue.Name(name), createDlq = false).getOrNull()!!
        val messages = bodies.mapIndexed { i, body ->
            if (queue !is Queue.Fifo) OutboundMessage(body)
            else OutboundMessage(body, groupId = Message.GroupId(body.take(1)), deduplicationId = Message.Fifo.DeduplicationId("$i"))
        }
        connector.sendMessages(queue.url, messages.toNonEmptyListOrNull()!!)
        return queue
    }

    /**
     * The messages in the queue, visible or not.
     */
    private suspend fun left(queue: Queue): Int = ElasticMq.client.getQueueAttributes {
        queueUrl = queue.url.value
        attributeNames = listOf(QueueAttributeName.All)
    }.attributes!!.let {
        // Counts visible and in-flight messages; deleted ones count in neither.
        it.getValue(QueueAttributeName.ApproximateNumberOfMessages).toInt() +
            it.getValue(QueueAttributeName.ApproximateNumberOfMessagesNotVisible).toInt()
    }

    @Test
    fun `an Individual consumer handles each message of a regular queue once and deletes it`() = runBlocking {
        val queue = queue("consume-individual", "a", "b", "c")
        val handled = mutableListOf<String>()
        val control = connector.consume(this, queue, MessageConsumer.Individual {
            handled += it.content.toString()
            Delete(it)
        })
        while (handled.size < 3) delay(10)
        control.drainAndJoin()
        // Sorted because a regular queue does not promise order.
        assertEquals(listOf("a", "b", "c"), handled.sorted())
        assertEquals(0, left(queue))
    }

    @Test
    fun `a Batch consumer on a FIFO queue gets each group in order`() = runBlocking {
        val queue = queue("consume-batch.fifo", "A1", "B1", "A2", "B2", "A3")
        val handled = mutableListOf<String>()
        val control = connector.consume(this, queue, MessageConsumer.Batch { messages ->
            handled += messages.map { it.content.toString() }
            messages.map { Delete(it) }
        }, concurrency = 2)
        while (handled.size < 5) delay(10)
        control.drainAndJoin()
        // sortedBy is stable, so order within a group survives while groups may interleave:
        // handled A1, B1, A2, B2, A3 sorts to the expected list; concurrency 2 lets both groups
        // run at once.
        assertEquals(listOf("A1", "A2", "A3", "B1", "B2"), handled.sortedBy { it.first() })
        assertEquals(0, left(queue))
    }

    @Test
    fun `a message whose consumer throws comes back and is handled again`() = runBlocking {
        val queue = queue("consume-throws", "x")
        var calls = 0
        val control = connector.consume(this, queue, MessageConsumer.Individual {
            // The first call throws, handleSafely turns it into a zero-delay retry, and the
            // message is received and handled again.
            if (++calls == 1) error("fails once")
            Delete(it)
        })
        while (calls < 2) delay(10)
        control.drainAndJoin()
        assertEquals(0, left(queue))
    }

    @Test
    fun `drain lets the message being handled finish and polls no more`() = runBlocking {
        val queue = queue("consume-drain", "first")
        val started = CompletableDeferred<Unit>()
        val handled = mutableListOf<String>()
        val control = connector.consume(this, queue, MessageConsumer.Individual {
            started.complete(Unit)
            // The delay keeps the handler busy past drain, showing that drain lets it finish.
            delay(1000)
            handled += it.content.toString()
            Delete(it)
        })
        started.await()
        control.drain()
        // Sent after drain, so no poll picks it up and it is still in the queue at the end.
        connector.sendMessages(queue.url, nonEmptyListOf(OutboundMessage("second")))
        withTimeout(5.seconds) { control.job.join() }
        assertEquals(listOf("first"), handled)
        assertEquals(1, left(queue))
    }

    @Test
    fun `a message is not delivered again while a handler slower than the visibility timeout runs`() = runBlocking {
        val queue = queue("consume-slow", "slow")
        var calls = 0
        var done = false
        val control = connector.consume(this, queue, MessageConsumer.Individual {
            calls++
            delay(5000)
            done = true
            Delete(it)
        }, visibilityTimeout = 2.seconds)
        while (!done) delay(10)
        control.drainAndJoin()
        assertEquals(1, calls)
        assertEquals(0, left(queue))
    }
}
