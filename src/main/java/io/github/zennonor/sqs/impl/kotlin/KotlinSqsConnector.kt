/*
 * Implements the SqsConnector operations for the AWS Kotlin SqsClient by handing each call to a
 * client extension function of the same name. The connector keeps no state besides the client.
 * Single calls return Either, holding a failure or a value. Batch calls return Ior: the left side
 * maps each failure kind to the entries that hit it, and the right side lists the entries that
 * succeeded, so one batch can partly succeed.
 */
package io.github.zennonor.sqs.impl.kotlin

import arrow.core.Either
import arrow.core.Ior
import arrow.core.NonEmptyCollection
import arrow.core.NonEmptyList

import aws.sdk.kotlin.services.sqs.SqsClient

import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.OutboundMessage
import io.github.zennonor.sqs.Queue
import io.github.zennonor.sqs.SqsConnector
import io.github.zennonor.sqs.SqsFailure

import kotlin.time.Duration

class KotlinSqsConnector(
    private val sqsClient: SqsClient,
) : SqsConnector {
    override suspend fun getQueue(
        name: Queue.Name,
    ): Either<SqsFailure.GetQueueFailure, Queue> = sqsClient.getQueue(name)

    override suspend fun receiveMessages(
        queue: Queue,
        receiveTimeout: Duration,
        visibilityTimeout: Duration,
    ): Either<SqsFailure.ReceiveMessagesFailure, List<Message<String>>> =
        sqsClient.receiveMessages(
            queue = queue,
            receiveTimeout = receiveTimeout,
            visibilityTimeout = visibilityTimeout,
        )

    // A FIFO queue only yields FIFO messages, so the general result is narrowed
    override suspend fun receiveMessages(
        queue: Queue.Fifo,
        receiveTimeout: Duration,
        visibilityTimeout: Duration,
    ): Either<SqsFailure.ReceiveMessagesFailure, List<Message.Fifo<String>>> =
        sqsClient.receiveMessages(
            queue = queue,
            receiveTimeout = receiveTimeout,
            visibilityTimeout = visibilityTimeout,
        ) as Either<SqsFailure.ReceiveMessagesFailure, List<Message.Fifo<String>>>

    /**
     * Ior.Both means some messages were sent and others failed, and the failed ones are grouped
     * under their failure kind.
     */
    override suspend fun sendMessages(
        queueUrl: Queue.Url,
        messages: NonEmptyCollection<OutboundMessage>,
    ): Ior<Map<SqsFailure.SendMessagesFailure, NonEmptyList<SqsConnector.FailedBatchEntry<OutboundMessage>>>, NonEmptyList<OutboundMessage>> =
        sqsClient.sendMessages(queueUrl, messages)

    override suspend fun deleteMessages(
        queueUrl: Queue.Url,
        messages: NonEmptyCollection<Message.ReceiptHandle>,
    ): Ior<Map<SqsFailure.DeleteMessagesFailure, NonEmptyList<SqsConnector.FailedBatchEntry<Message.ReceiptHandle>>>, NonEmptyList<Message.ReceiptHandle>> =
        sqsClient.deleteMessages(queueUrl, messages)

    /**
     * Every handle in the call gets the same new duration.
     */
    override suspend fun extendMessageVisibility(
        queueUrl: Queue.Url,
        messages: NonEmptyCollection<Message.ReceiptHandle>,
        duration: Duration,
    ): Ior<Map<SqsFailure.ChangeMessagesFailure, NonEmptyList<SqsConnector.FailedBatchEntry<Message.ReceiptHandle>>>, NonEmptyList<Message.ReceiptHandle>> =
        sqsClient.extendMessageVisibility(queueUrl, messages, duration)

    /**
     * Internal to the module and not part of SqsConnector. createDlq is passed through unchanged
     * to the client extension.
     */
    internal suspend fun getOrCreateQueue(
        name: Queue.Name,
        createDlq: Boolean,
    ): Either<SqsFailure.CreateQueueFailure, Queue> =
        sqsClient.getOrCreateQueue(name = name, createDlq = createDlq)
}
