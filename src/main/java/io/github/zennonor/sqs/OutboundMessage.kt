package io.github.zennonor.sqs

/**
 * A message for [SqsConnector.sendMessages]: its content and attributes and, for a FIFO queue, its
 * group id and deduplication id.
 */
data class OutboundMessage(
    val content: String,
    val attributes: Map<String, String> = emptyMap(),
    val groupId: Message.GroupId? = null,
    val deduplicationId: Message.Fifo.DeduplicationId? = null,
)
