/*
 * Checks two flow helpers. First, draining a job that was launched with a DrainControlElement
 * stops an endless upstream, and the collector still keeps, in order, every element it was handed.
 * Second, FifoBatchCollector hands its callback a batch split by message group id.
 */
package io.github.zennonor.sqs.flow

import arrow.core.nonEmptyListOf

import io.github.zennonor.sqs.FifoMessageImpl
import io.github.zennonor.sqs.FifoQueueImpl
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.Queue

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FlowTest {
    @Test
    fun `drainAndJoin stops the upstream and still collects what it emitted`() = runBlocking {
        val emitted = mutableListOf<Int>()
        val collected = mutableListOf<Int>()
        val upstream = flow {
            var i = 0
            while (true) {
                emit(i)
                // The element is recorded only after emit returns, so an element whose emit threw
                // during the drain is missing from emitted even though the collector may have kept
                // it.
                emitted += i++
            }
        }
        // As launchWithDrainControl launches the flow, with a collector that keeps what it collects.
        val element = DrainControlElement()
        val job = launch(element) {
            upstream.drainable().collect {
                // Slowing each collection keeps the collector suspended often, so the drain lands
                // while elements are still in flight.
                delay(1)
                collected += it
            }
        }
        val control = DrainControlImpl(job, element)
        // Polling with delay suspends this loop, letting the collector run until at least 100
        // elements are kept before the drain begins.
        while (collected.size < 100) delay(1)
        control.drainAndJoin()
        // An element sent just before the drain is collected although its emit threw the cancellation.
        assertEquals(collected.indices.toList(), collected)
        // Collected may exceed emitted by the element whose emit was interrupted, never fall short
        // of it.
        assertTrue(collected.size >= emitted.size)
    }

    @Test
    fun `FifoBatchCollector groups a batch by group id, in order within each group`() = runBlocking {
        val queue = FifoQueueImpl(Queue.Name("q.fifo"), Queue.Url("http://127.0.0.1/q.fifo"), null)
        // Indices 0, 1 and 2 with groups A, B and A give m1 and m3 the same group, so group A must
        // keep m1 before m3.
        val (m1, m2, m3) = listOf("A", "B", "A").mapIndexed { i, group ->
            FifoMessageImpl(Message.Id("m$i"), emptyMap(), "x", queue, Message.ReceiptHandle("h$i"), Message.GroupId(group), Message.Fifo.DeduplicationId("d$i"))
        }
        var grouped: Map<Message.GroupId, List<Message.Fifo<*>>>? = null
        FifoBatchCollector<Message.Fifo<*>> { grouped = it }.emit(nonEmptyListOf(m1, m2, m3))
        assertEquals(mapOf(Message.GroupId("A") to listOf(m1, m3), Message.GroupId("B") to listOf(m2)), grouped)
    }
}
