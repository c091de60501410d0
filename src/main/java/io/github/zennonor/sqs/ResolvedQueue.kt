/*
 * Attaches an ARN to a queue that is already built, with one variant for standard queues and one
 * for FIFO queues. Each variant forwards name, URL and dead-letter queue to the wrapped
 * implementation.
 */
package io.github.zennonor.sqs

import io.github.zennonor.sqs.impl.QueueArn

internal sealed interface ResolvedQueue : Queue {
    val arn: QueueArn

    data class Default(
        val underlying: QueueImpl,
        override val arn: QueueArn,
    ) : ResolvedQueue, Queue {
        override val name get() = underlying.name
        override val url get() = underlying.url
        override val dlq: Queue? get() = underlying.dlq
    }

    data class Fifo(
        val underlying: FifoQueueImpl,
        override val arn: QueueArn,
    ) : ResolvedQueue, Queue.Fifo {
        override val name get() = underlying.name
        override val url get() = underlying.url
        /**
         * Keeps the FIFO type, so callers get a FIFO dead-letter queue without a cast.
         */
        override val dlq: Queue.Fifo? get() = underlying.dlq
    }
}
