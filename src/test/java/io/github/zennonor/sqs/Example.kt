/*
 * Runs the example end to end: creates the queue straight through the SDK, sends the bodies
 * through the connector, then consumes until every body has been handled and drains.
 */
package io.github.zennonor.sqs

import arrow.core.toNonEmptyListOrNull

import aws.sdk.kotlin.services.sqs.createQueue
import aws.sdk.kotlin.services.sqs.model.QueueAttributeName

import io.github.zennonor.sqs.flow.consume
import io.github.zennonor.sqs.flow.drainAndJoin
import io.github.zennonor.sqs.utils.resolveQueue

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * The README's example: sends the bodies given after the queue name to a new queue on ElasticMQ, and
 * consumes them with an Individual consumer that prints and deletes each. A name ending in `.fifo`
 * makes a FIFO queue.
 */
fun main(args: Array<String>) = runBlocking {
    if (args.size < 2) return@runBlocking println("Usage: <queue name> <body>... (a name ending in .fifo makes a FIFO queue)")
    val (name, bodies) = args.first() to args.drop(1)
    val fifo = name.endsWith(".fifo")
    ElasticMq.client.createQueue {
        queueName = name
        if (fifo) attributes = mapOf(QueueAttributeName.FifoQueue to "true")
    }
    val connector = SqsConnector(ElasticMq.client)
    val queue = connector.resolveQueue(name)
    val messages = bodies.mapIndexed { i, body ->
        OutboundMessage(body, groupId = Message.GroupId("example").takeIf { fifo }, deduplicationId = Message.Fifo.DeduplicationId("$i").takeIf { fifo })
    }
    connector.sendMessages(queue.url, messages.toNonEmptyListOrNull()!!)
    var handled = 0
    val control = connector.consume(this, queue, MessageConsumer.Individual {
        println(it.content)
        handled++
        MessageConsumer.Action.Delete(it)
    })
    // consume returns at once, so this checks every 100ms until the consumer has seen each body
    // before draining.
    while (handled < bodies.size) delay(100)
    control.drainAndJoin()
    println("Handled $handled messages")
    // Stopped only after the consume jobs have joined, so no request reaches a stopped server.
    ElasticMq.stop()
}
