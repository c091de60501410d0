/*
 * Declares suspend operations that look up a queue and then receive, send, delete or extend the
 * visibility of its messages, with failures returned as Arrow Either or Ior values. Because Queue
 * is sealed and its implementation has an internal constructor, code outside this module gets a
 * Queue only from getQueue. It then passes that Queue to receiveMessages, or its Url to the batch
 * calls. The companion builds the connector around a given SqsClient.
 */
package io.github.zennonor.sqs

import arrow.core.Either
import arrow.core.Ior
import arrow.core.NonEmptyCollection
import arrow.core.NonEmptyList

import aws.sdk.kotlin.services.sqs.SqsClient

import io.github.zennonor.sqs.SqsFailure.ChangeMessagesFailure
import io.github.zennonor.sqs.SqsFailure.DeleteMessagesFailure
import io.github.zennonor.sqs.SqsFailure.GetQueueFailure
import io.github.zennonor.sqs.SqsFailure.ReceiveMessagesFailure
import io.github.zennonor.sqs.SqsFailure.SendMessagesFailure
import io.github.zennonor.sqs.impl.kotlin.KotlinSqsConnector

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import org.slf4j.Logger
import org.slf4j.LoggerFactory

interface SqsConnector {
    suspend fun getQueue(name: Queue.Name): Either<GetQueueFailure, Queue>

    suspend fun receiveMessages(
        queue: Queue,
        receiveTimeout: Duration = 10.seconds,
        visibilityTimeout: Duration = 30.seconds,
    ): Either<ReceiveMessagesFailure, List<Message<String>>>

    /**
     * Kotlin picks this overload when the static type is Queue.Fifo. A Fifo held as a plain Queue
     * goes to the overload above and yields plain Message values.
     */
    suspend fun receiveMessages(
        queue: Queue.Fifo,
        receiveTimeout: Duration = 10.seconds,
        visibilityTimeout: Duration = 30.seconds,
    ): Either<ReceiveMessagesFailure, List<Message.Fifo<String>>>

    /**
     * Ior can carry both outcomes of one batch call. Its left side groups the rejected entries by
     * failure kind, and its right side lists the accepted messages.
     */
    suspend fun sendMessages(
        queueUrl: Queue.Url,
        messages: NonEmptyCollection<OutboundMessage>
    ): Ior<Map<SendMessagesFailure, NonEmptyList<FailedBatchEntry<OutboundMessage>>>, NonEmptyList<OutboundMessage>>

    /**
     * reference is the caller's own input item, so a failure can be matched back to it.
     * errorMessage and senderFault may be null.
     */
    data class FailedBatchEntry<T : Any>(
        val reference: T,
        val code: String,
        val errorMessage: String?,
        val senderFault: Boolean?,
    )

    /**
     * Uses the same Ior shape as sendMessages, keyed by receipt handle.
     */
    suspend fun deleteMessages(
        queueUrl: Queue.Url,
        messages: NonEmptyCollection<Message.ReceiptHandle>
    ): Ior<Map<DeleteMessagesFailure, NonEmptyList<FailedBatchEntry<Message.ReceiptHandle>>>, NonEmptyList<Message.ReceiptHandle>>

    suspend fun extendMessageVisibility(
        queueUrl: Queue.Url,
        messages: NonEmptyCollection<Message.ReceiptHandle>,
        duration: Duration
    ): Ior<Map<ChangeMessagesFailure, NonEmptyList<FailedBatchEntry<Message.ReceiptHandle>>>, NonEmptyList<Message.ReceiptHandle>>

    companion object {
        internal val logger: Logger = LoggerFactory.getLogger(SqsConnector::class.java)

        // SqsConnector(client) reads like a constructor but returns a KotlinSqsConnector wrapping
        // the caller's client.
        operator fun invoke(
            client: SqsClient
        ): SqsConnector = KotlinSqsConnector(client)
    }
}

/**
 * The failure's custom tags and its message, under the key "message", for a log event.
 */
fun Failure.allTags(): Map<String, Any> = customTags + ("message" to message)
