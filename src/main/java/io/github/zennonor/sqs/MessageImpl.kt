/*
 * Holds a message received from a non-FIFO queue, as receiveMessages builds it.
 */
package io.github.zennonor.sqs

/**
 * A message received from a regular queue, which has no group id.
 */
internal data class MessageImpl<T : Any>(
    override val id: Message.Id,
    override val attributes: Map<String, String>,
    override val content: T,
    override val queue: Queue,
    override val receiptHandle: Message.ReceiptHandle,
) : Message<T> {
    /**
     * Always null, so consume keys these batches by message id instead.
     */
    override val groupId: Message.GroupId? get() = null
}
