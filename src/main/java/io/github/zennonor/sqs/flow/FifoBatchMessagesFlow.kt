/*
 * Runs a batch consumer once per message group, giving it each group's non-empty message list and
 * emitting the actions it returns, one list per group entry.
 */
package io.github.zennonor.sqs.flow

import arrow.core.NonEmptyList
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FifoBatchMessagesFlow(
  private val source: Flow<Map.Entry<Message.GroupId, NonEmptyList<Message<*>>>>,
  private val consumer: MessageConsumer.Batch,
) : Flow<NonEmptyList<MessageConsumer.Action>> {

  override suspend fun collect(
    collector: FlowCollector<NonEmptyList<MessageConsumer.Action>>,
  ) {
    // The group id key is dropped, so only the entry's messages reach the consumer.
    source.collect { (_, messages) ->
      collector.emit(consumer.handleSafely(messages))
    }
  }
}
