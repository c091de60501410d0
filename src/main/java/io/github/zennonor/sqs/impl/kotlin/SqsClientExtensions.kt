/*
 * Wraps SqsClient calls into Either and Ior results. Single calls turn any throw into
 * RequestFailed; batch calls cut their input into chunks of MAX_BATCH_SIZE, let chunkResult map
 * each response's entry ids back to the inputs, and fold the chunk results with combine. getQueue
 * resolves a dead-letter queue by recursing on the name taken from the RedrivePolicy, and
 * getOrCreateQueue builds on getQueue.
 */
package io.github.zennonor.sqs.impl.kotlin

import arrow.core.Either
import arrow.core.Ior
import arrow.core.NonEmptyCollection
import arrow.core.NonEmptyList
import arrow.core.combine
import arrow.core.raise.either
import arrow.core.recover
import arrow.core.toNonEmptyListOrNull
import arrow.core.wrapAsNonEmptyListOrThrow

import aws.sdk.kotlin.services.sqs.SqsClient
import aws.sdk.kotlin.services.sqs.changeMessageVisibilityBatch
import aws.sdk.kotlin.services.sqs.createQueue
import aws.sdk.kotlin.services.sqs.deleteMessageBatch
import aws.sdk.kotlin.services.sqs.getQueueAttributes
import aws.sdk.kotlin.services.sqs.getQueueUrl
import aws.sdk.kotlin.services.sqs.model.BatchResultErrorEntry
import aws.sdk.kotlin.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry
import aws.sdk.kotlin.services.sqs.model.DeleteMessageBatchRequestEntry
import aws.sdk.kotlin.services.sqs.model.MessageAttributeValue
import aws.sdk.kotlin.services.sqs.model.MessageSystemAttributeName
import aws.sdk.kotlin.services.sqs.model.QueueAttributeName
import aws.sdk.kotlin.services.sqs.model.SendMessageBatchRequestEntry
import aws.sdk.kotlin.services.sqs.receiveMessage
import aws.sdk.kotlin.services.sqs.sendMessageBatch

import io.github.zennonor.sqs.FifoMessageImpl
import io.github.zennonor.sqs.FifoQueueImpl
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageImpl
import io.github.zennonor.sqs.OutboundMessage
import io.github.zennonor.sqs.Queue
import io.github.zennonor.sqs.QueueImpl
import io.github.zennonor.sqs.ResolvedQueue
import io.github.zennonor.sqs.SqsConnector.FailedBatchEntry
import io.github.zennonor.sqs.SqsFailure
import io.github.zennonor.sqs.impl.QueueArn

import kotlin.time.Duration

import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList

/**
 * What a batch call gives: the entries that failed, grouped by failure, and the entries that went
 * through.
 */
internal typealias BatchResult<F, T> = Ior<Map<F, NonEmptyList<FailedBatchEntry<T>>>, NonEmptyList<T>>

/**
 * SQS takes at most this many entries in one batch call.
 */
private const val MAX_BATCH_SIZE = 10

/**
 * How often a message is received before a dead-letter queue made by [getOrCreateQueue] takes it.
 */
private const val MAX_RECEIVE_COUNT = 10

/**
 * For {"deadLetterTargetArn":"arn:aws:sqs:region:account:orders-dlq",...} group 1 is the ARN, and
 * its part after the last colon, orders-dlq, is the queue name looked up below.
 */
private val deadLetterTargetArn = Regex("\"deadLetterTargetArn\"\\s*:\\s*\"([^\"]+)\"")

private inline fun <T> catching(f: () -> T): Either<SqsFailure.RequestFailed, T> =
    Either.catch(f).mapLeft { SqsFailure.RequestFailed(it.toString()) }

/**
 * Gives the queue with its ARN; a FIFO queue as [Queue.Fifo], and as its dlq the queue that its
 * RedrivePolicy targets.
 */
internal suspend fun SqsClient.getQueue(name: Queue.Name): Either<SqsFailure.GetQueueFailure, Queue> = either {
    // The !! is inside Either.catch, so a response without a URL also ends as a failure rather
    // than escaping.
    val url = Either.catch { getQueueUrl { queueName = name.value }.queueUrl!! }
        .mapLeft {
            // Only the SDK's QueueDoesNotExist becomes the domain QueueDoesNotExist;
            // getOrCreateQueue creates a queue only on that failure.
            if (it is aws.sdk.kotlin.services.sqs.model.QueueDoesNotExist) SqsFailure.QueueDoesNotExist(name)
            else SqsFailure.RequestFailed(it.toString())
        }.bind()
    val attributes = catching {
        getQueueAttributes {
            queueUrl = url
            attributeNames = listOf(QueueAttributeName.All)
        }.attributes.orEmpty()
    }.bind()
    val dlq = attributes[QueueAttributeName.RedrivePolicy]?.let { policy ->
        val dlqArn = deadLetterTargetArn.find(policy)!!.groupValues[1]
        // A dead-letter queue with its own RedrivePolicy resolves its target the same way.
        getQueue(Queue.Name(dlqArn.substringAfterLast(':'))).bind()
    }
    val arn = QueueArn(attributes.getValue(QueueAttributeName.QueueArn))
    // FifoQueue is present as "true" only on FIFO queues, so an absent attribute means a regular
    // queue.
    if (attributes[QueueAttributeName.FifoQueue] == "true") {
        // SQS requires a FIFO queue's dead-letter queue to be FIFO too, so the cast matches the
        // kind getQueue returned.
        ResolvedQueue.Fifo(FifoQueueImpl(name, Queue.Url(url), dlq as Queue.Fifo?), arn)
    } else {
        ResolvedQueue.Default(QueueImpl(name, Queue.Url(url), dlq), arn)
    }
}

/**
 * Gives the queue, creating it when it does not exist; a name ending in ".fifo" makes a FIFO queue.
 * With [createDlq], a new queue gets a dead-letter queue of its kind, named with "-dlq".
 */
internal suspend fun SqsClient.getOrCreateQueue(
    name: Queue.Name,
    createDlq: Boolean,
): Either<SqsFailure.CreateQueueFailure, Queue> = getQueue(name).recover { failure ->
    if (failure is SqsFailure.RequestFailed) raise(failure)
    // Only a missing queue gets this far, since a RequestFailed is raised again; the .fifo suffix
    // picks the kind.
    val fifo = name.value.endsWith(".fifo")
    val dlq = if (createDlq) {
        // orders.fifo gets orders-dlq.fifo and orders gets orders-dlq, keeping the suffix SQS
        // requires on FIFO names.
        val dlqName = name.value.removeSuffix(".fifo") + "-dlq" + if (fifo) ".fifo" else ""
        // createDlq = false stops the recursion at one level, so a dead-letter queue gets none of
        // its own.
        getOrCreateQueue(Queue.Name(dlqName), createDlq = false).bind() as ResolvedQueue
    } else {
        null
    }
    catching {
        createQueue {
            queueName = name.value
            attributes = buildMap {
                if (fifo) put(QueueAttributeName.FifoQueue, "true")
                if (dlq != null) {
                    put(
                        QueueAttributeName.RedrivePolicy,
                        """{"deadLetterTargetArn":"${dlq.arn.value}","maxReceiveCount":"$MAX_RECEIVE_COUNT"}""",
                    )
                }
            }
        }
    }.bind()
    // Reads the new queue back for its URL and ARN; QueueDoesNotExist is not a CreateQueueFailure,
    // so it becomes RequestFailed with its message.
    getQueue(name).mapLeft { it as? SqsFailure.RequestFailed ?: SqsFailure.RequestFailed(it.message) }.bind()
}

/**
 * Long-polls [queue] for up to [receiveTimeout] for at most 10 messages, which stay invisible to
 * other receivers for [visibilityTimeout].
 */
internal suspend fun SqsClient.receiveMessages(
    queue: Queue,
    receiveTimeout: Duration,
    visibilityTimeout: Duration,
): Either<SqsFailure.ReceiveMessagesFailure, List<Message<String>>> = catching {
    // Any throw, including a missing field or system attribute below, ends as RequestFailed
    // through catching.
    receiveMessage {
        queueUrl = queue.url.value
        maxNumberOfMessages = MAX_BATCH_SIZE
        // Both durations are cut to whole seconds, so 1.5s becomes 1.
        waitTimeSeconds = receiveTimeout.inWholeSeconds.toInt()
        this.visibilityTimeout = visibilityTimeout.inWholeSeconds.toInt()
        messageAttributeNames = listOf("All")
        // System attributes are requested because FIFO messages need their MessageGroupId and
        // MessageDeduplicationId.
        messageSystemAttributeNames = listOf(MessageSystemAttributeName.All)
    }.messages.orEmpty().map { received ->
        val id = Message.Id(received.messageId!!)
        val attributes = received.messageAttributes.orEmpty().mapValues { it.value.stringValue.orEmpty() }
        val handle = Message.ReceiptHandle(received.receiptHandle!!)
        val system = received.attributes.orEmpty()
        // The queue's kind picks the message type, so a FIFO queue always gives FifoMessageImpl
        // with both ids.
        if (queue is Queue.Fifo) {
            FifoMessageImpl(
                id, attributes, received.body!!, queue, handle,
                Message.GroupId(system.getValue(MessageSystemAttributeName.MessageGroupId)),
                Message.Fifo.DeduplicationId(system.getValue(MessageSystemAttributeName.MessageDeduplicationId)),
            )
        } else {
            MessageImpl(id, attributes, received.body!!, queue, handle)
        }
    }
}

/**
 * Sends in chunks of up to 10; each entry's id is its index in the chunk, and the call returns the
 * successful ids and failed entries for inBatches to map back.
 */
internal suspend fun SqsClient.sendMessages(
    queueUrl: Queue.Url,
    messages: NonEmptyCollection<OutboundMessage>,
): BatchResult<SqsFailure.SendMessagesFailure, OutboundMessage> = messages.inBatches { ids, chunk ->
    sendMessageBatch {
        this.queueUrl = queueUrl.value
        entries = chunk.mapIndexed { i, message ->
            SendMessageBatchRequestEntry {
                id = ids[i]
                messageBody = message.content
                messageAttributes = message.attributes.mapValues { (_, value) ->
                    MessageAttributeValue {
                        dataType = "String"
                        stringValue = value
                    }
                }
                messageGroupId = message.groupId?.value
                messageDeduplicationId = message.deduplicationId?.value
            }
        }
    }.let { response -> response.successful.map { it.id } to response.failed }
}

/**
 * Deletes by receipt handle in chunks of up to 10, mapped back the same way as sendMessages.
 */
internal suspend fun SqsClient.deleteMessages(
    queueUrl: Queue.Url,
    messages: NonEmptyCollection<Message.ReceiptHandle>,
): BatchResult<SqsFailure.DeleteMessagesFailure, Message.ReceiptHandle> = messages.inBatches { ids, chunk ->
    deleteMessageBatch {
        this.queueUrl = queueUrl.value
        entries = chunk.mapIndexed { i, handle ->
            DeleteMessageBatchRequestEntry {
                id = ids[i]
                receiptHandle = handle.value
            }
        }
    }.let { response -> response.successful.map { it.id } to response.failed }
}

/**
 * Makes the messages visible again after [duration], in batches that [ChunkEmitter] hands to
 * [doChange].
 */
internal suspend fun SqsClient.extendMessageVisibility(
    queueUrl: Queue.Url,
    messages: NonEmptyCollection<Message.ReceiptHandle>,
    duration: Duration,
): BatchResult<SqsFailure.ChangeMessagesFailure, Message.ReceiptHandle> {
    // Entries are built before chunking, from each handle's index in the whole list; doChange
    // reads the ids from the entries themselves, so results map back whatever ids the entries
    // carry.
    val chunks = messages.mapIndexed { i, handle ->
        handle to ChangeMessageVisibilityBatchRequestEntry(ChangeEntryInitializer(i, handle.value, duration))
    }.chunked(MAX_BATCH_SIZE).map { it.wrapAsNonEmptyListOrThrow() }
    // The outer flow collects the chunks with ChunkEmitter and gathers what it emits into one
    // result per chunk.
    val results = flow { chunks.asFlow().collect(ChunkEmitter(this, this@extendMessageVisibility, queueUrl)) }.toList()
    // reduce needs at least one chunk, which the non-empty input gives; the casts hold because
    // chunkResult only produces RequestFailed and EntryRefused, both ChangeMessagesFailure.
    @Suppress("UNCHECKED_CAST")
    return (results as List<BatchResult<SqsFailure, Message.ReceiptHandle>>).reduce(::combine)
        as BatchResult<SqsFailure.ChangeMessagesFailure, Message.ReceiptHandle>
}

/**
 * Changes the visibility of one batch; [inChunk] holds the receipt handles of [batch]'s entries.
 */
internal suspend fun doChange(
    client: SqsClient,
    queueUrl: Queue.Url,
    batch: NonEmptyList<ChangeMessageVisibilityBatchRequestEntry>,
    inChunk: NonEmptyList<Message.ReceiptHandle>,
): BatchResult<SqsFailure, Message.ReceiptHandle> = chunkResult(batch.map { it.id }, inChunk) {
    client.changeMessageVisibilityBatch {
        this.queueUrl = queueUrl.value
        entries = batch
    }.let { response -> response.successful.map { it.id } to response.failed }
}

/**
 * Makes one [call] a batch of at most [MAX_BATCH_SIZE], each entry's id being its index in the
 * batch, and joins the results.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun <F : SqsFailure, T : Any> Collection<T>.inBatches(
    call: suspend (ids: List<String>, chunk: NonEmptyList<T>) -> Pair<List<String>, List<BatchResultErrorEntry>>,
): BatchResult<F, T> = chunked(MAX_BATCH_SIZE).map { chunk ->
    val ids = chunk.indices.map { it.toString() }
    val entries = chunk.wrapAsNonEmptyListOrThrow()
    // Ids restart at "0" in every chunk without clashing, since each call's ids are matched only
    // against its own chunk.
    chunkResult(ids, entries) { call(ids, entries) }
}.reduce<BatchResult<SqsFailure, T>, BatchResult<SqsFailure, T>>(::combine) as BatchResult<F, T>

/**
 * The result of one batch [call], which gives the ids that went through and the failed entries;
 * entry `ids[i]` stands for `inChunk[i]`. A throw of the call fails the whole batch.
 */
private suspend fun <T : Any> chunkResult(
    ids: List<String>,
    inChunk: NonEmptyList<T>,
    call: suspend () -> Pair<List<String>, List<BatchResultErrorEntry>>,
): BatchResult<SqsFailure, T> {
    // With ids "0", "1", "2", a response id "1" stands for inChunk[1].
    val byId = ids.zip(inChunk).toMap()
    return Either.catch { call() }.fold<BatchResult<SqsFailure, T>>(
        { error ->
            val code = error::class.simpleName.orEmpty()
            // A throw fails every entry of the chunk under one RequestFailed key, with the
            // exception's class name as code and no sender fault.
            Ior.Left(mapOf(SqsFailure.RequestFailed(error.toString()) to inChunk.map { FailedBatchEntry(it, code, error.message, null) }))
        },
        { (successful, failed) ->
            val refused: Map<SqsFailure, NonEmptyList<FailedBatchEntry<T>>> = failed.groupBy({ SqsFailure.EntryRefused(it.code) }) {
                // Refused entries are grouped by error code, each mapped back to its input through
                // byId.
                FailedBatchEntry(byId.getValue(it.id), it.code, it.message, it.senderFault)
            }.mapValues { (_, entries) -> entries.wrapAsNonEmptyListOrThrow() }
            // Three entries with "1" refused as X give Both({EntryRefused(X): [entry 1]}, [entry
            // 0, entry 2]); with no refusals the result is Right, with no successes Left.
            Ior.fromNullables(refused.ifEmpty { null }, successful.map(byId::getValue).toNonEmptyListOrNull())!!
        },
    )
}

/**
 * Lefts merge key by key, concatenating the entries of a failure present in both, left first, and
 * Rights concatenate: two chunks each refusing one entry as X end with one key X holding both
 * entries.
 */
private fun <F, T : Any> combine(a: BatchResult<F, T>, b: BatchResult<F, T>): BatchResult<F, T> =
    a.combine(b, { left, right -> left + right.mapValues { (failure, entries) -> left[failure]?.plus(entries) ?: entries } }) { left, right -> left + right }
