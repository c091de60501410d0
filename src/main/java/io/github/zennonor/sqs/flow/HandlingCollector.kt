/*
 * Turns each emitted value into an action via handleSafely with the held handler and forwards it
 * downstream in arrival order.
 */
package io.github.zennonor.sqs.flow

import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector wrapper that transforms messages to actions by calling the handler.
 */
internal class HandlingCollector<T>(
    private val downstream: FlowCollector<MessageConsumer.Action>,
    private val individual: MessageConsumer.Individual,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Callers must emit only Message instances; any other value throws ClassCastException.
        val message = value as Message<*>
        val action = handleSafely(individual, message)
        downstream.emit(action)
    }
}
