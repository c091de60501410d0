/*
 * Maps each incoming value to an action through handleSafely and the held handler, emitting that
 * action downstream before the next value arrives.
 */
package io.github.zennonor.sqs.flow

import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector wrapper that transforms messages to actions by calling the handler.
 */
internal class RegularQueueHandlingCollector<T>(
    private val downstream: FlowCollector<MessageConsumer.Action>,
    private val individual: MessageConsumer.Individual,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Precondition: every emitted value is a Message; anything else fails here with
        // ClassCastException.
        val message = value as Message<*>
        val action = handleSafely(individual, message)
        downstream.emit(action)
    }
}
