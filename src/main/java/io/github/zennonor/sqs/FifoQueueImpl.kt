/*
 * Plain data holder for a FIFO queue, compared by value; its dead-letter queue, when present, must
 * itself be FIFO.
 */
package io.github.zennonor.sqs

internal data class FifoQueueImpl(
    override val name: Queue.Name,
    override val url: Queue.Url,
    override val dlq: Queue.Fifo?
) : Queue.Fifo
