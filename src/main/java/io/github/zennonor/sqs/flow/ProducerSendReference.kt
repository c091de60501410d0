/*
 * Exposes a ProducerScope's send as a suspend (Message<*>) -> Unit, so function-taking code can
 * push messages into the producer's channel.
 */
package io.github.zennonor.sqs.flow

import io.github.zennonor.sqs.Message
import kotlinx.coroutines.channels.ProducerScope

/**
 * Suspend function reference to [ProducerScope.send].
 */
private class ProducerSendReference(private val receiver: ProducerScope<Message<*>>) :
    suspend (Message<*>) -> Unit {
    override suspend fun invoke(message: Message<*>): Unit = receiver.send(message)
}
