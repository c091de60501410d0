package io.github.zennonor.sqs.flow

import io.github.zennonor.sqs.Message
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

private class PartitionSender<T>(
  val concurrency: Int,
  val partitions: List<Channel<T>>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    value as Map.Entry<Message.GroupId, Any>
    // spread message groups over the partitions by the group id's hash
    val partition = value.key.hashCode().ushr(1) % concurrency
    partitions[partition].send(value)
  }
}
