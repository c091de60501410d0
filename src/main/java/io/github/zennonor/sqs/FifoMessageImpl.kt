package io.github.zennonor.sqs

/**
 * A message received from a FIFO queue, with its group id and deduplication id.
 */
internal data class FifoMessageImpl<T : Any>(
    override val id: Message.Id,
    override val attributes: Map<String, String>,
    override val content: T,
    override val queue: Queue.Fifo,
    override val receiptHandle: Message.ReceiptHandle,
    override val groupId: Message.GroupId,
    override val deduplicationId: Message.Fifo.DeduplicationId,
) : Message.Fifo<T>
