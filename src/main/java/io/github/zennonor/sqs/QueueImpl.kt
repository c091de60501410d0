/*
 * Module-only data holder for Queue; it is not Queue.Fifo.
 */
package io.github.zennonor.sqs

internal data class QueueImpl internal constructor(
    override val name: Queue.Name,
    override val url: Queue.Url,
    override val dlq: Queue?,
) : Queue
