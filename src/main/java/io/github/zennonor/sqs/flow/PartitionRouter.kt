package io.github.zennonor.sqs.flow

import io.github.zennonor.sqs.Message
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that routes FIFO messages to a partition channel based on [Message.Fifo.groupId].
 *
 * hashCode is shifted with an unsigned right shift so the partition index is never negative.
 */
private class PartitionRouter<T>(
    private val concurrency: Int,
    private val partitions: List<Channel<T>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val fifo = value as Message.Fifo<*>
        // Equal group ids always map to the same partition, keeping per-group order. Example:
        // hashCode -6 ushr 1 = 2147483645, % 4 = 1. Concurrency must be positive.
        val index = (fifo.groupId.hashCode() ushr 1) % concurrency
        // A full partition suspends routing for every group.
        partitions[index].send(value)
    }
}
