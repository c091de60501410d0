/*
 * Adapts a message flow into an action flow by collecting upstream through a HandlingCollector
 * bound to the downstream collector and handler.
 */
package io.github.zennonor.sqs.flow

import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that transforms upstream messages to actions using the handler.
 */
internal class HandlingFlow(
    private val upstream: Flow<Message<*>>,
    private val individual: MessageConsumer.Individual,
) : Flow<MessageConsumer.Action> {
    override suspend fun collect(collector: FlowCollector<MessageConsumer.Action>) {
        // Nothing is handled until collect runs, and each collection collects upstream again from
        // the start.
        upstream.collect(HandlingCollector(collector, individual))
    }
}
