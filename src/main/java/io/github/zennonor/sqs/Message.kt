/*
 * Models a received message with typed content and string attributes; the nested Fifo variant
 * makes the group ID mandatory and adds a deduplication ID.
 */
package io.github.zennonor.sqs

interface Message<T : Any> : MessageBound {
    val id: Id
    val attributes: Map<String, String>
    val content: T
    val groupId: GroupId?

    @JvmInline
    value class Id(val value: String)

    @JvmInline
    value class ReceiptHandle(val value: String)

    @JvmInline
    value class GroupId(val value: String)

    /**
     * Overrides the nullable groupId with a non-null type, so every FIFO message carries a group.
     */
    interface Fifo<T : Any> : Message<T> {
        override val groupId: GroupId
        val deduplicationId: DeduplicationId

        @JvmInline
        value class DeduplicationId(val value: String)
    }
}
