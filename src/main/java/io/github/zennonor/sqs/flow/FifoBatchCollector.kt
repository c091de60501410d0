package io.github.zennonor.sqs.flow

import arrow.core.NonEmptyList
import arrow.core.wrapAsNonEmptyListOrThrow
import io.github.zennonor.sqs.Message
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that groups each received batch of FIFO messages by [Message.Fifo.groupId]
 * and emits the grouped batch to [downstream].
 */
public class FifoBatchCollector<T>(private val downstream: FlowCollector<Map<Message.GroupId, NonEmptyList<T>>>) :
    FlowCollector<NonEmptyList<T>> where T : Message.Fifo<*> {
    /**
     * Every group from groupBy holds at least one message, so wrapAsNonEmptyListOrThrow never
     * throws here. For example, messages in groups A, B, A give A to [m1, m3] and B to [m2].
     */
    override suspend fun emit(value: NonEmptyList<T>) {
        val grouped = value.groupBy { it.groupId }
            .mapValues { (_, messages) ->
                messages.wrapAsNonEmptyListOrThrow()
            }

        downstream.emit(grouped)
    }
}
