/*
 * Turns a flow of non-empty message batches into a flow of action lists, with one output list per
 * input batch.
 */
package io.github.zennonor.sqs.flow

import arrow.core.NonEmptyList
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ApplyConsumerMappedFlow(
  private val source: Flow<NonEmptyList<Message<*>>>,
  private val batch: MessageConsumer.Batch,
) : Flow<NonEmptyList<MessageConsumer.Action>> {

  override suspend fun collect(
    collector: FlowCollector<NonEmptyList<MessageConsumer.Action>>,
  ) {
    // Nothing is read from source until this flow is collected, and each emit suspends until
    // downstream has taken the actions.
    source.collect { messages ->
      collector.emit(batch.handleSafely(messages))
    }
  }
}
