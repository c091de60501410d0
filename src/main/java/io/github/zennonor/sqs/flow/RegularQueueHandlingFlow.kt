/*
 * Wraps an upstream message flow so collecting it yields actions, each built by a
 * RegularQueueHandlingCollector that calls the handler.
 */
package io.github.zennonor.sqs.flow

import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that transforms upstream messages to actions using the handler.
 */
private class RegularQueueHandlingFlow(
    private val upstream: Flow<Message<*>>,
    private val individual: MessageConsumer.Individual,
) : Flow<MessageConsumer.Action> {
    override suspend fun collect(collector: FlowCollector<MessageConsumer.Action>) {
        // Collection is lazy: messages are read and handled only while a collector is active.
        upstream.collect(RegularQueueHandlingCollector(collector, individual))
    }
}
