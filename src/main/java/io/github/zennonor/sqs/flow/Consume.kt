/*
 * Runs the consume loop as two coroutines joined by a channel: one polls and sends each received
 * batch, the other splits FIFO batches by group, hands each batch to the consumer on a keyed
 * worker and applies the returned actions. A VisibilityManager, started from the poll side, keeps
 * messages hidden until their batch has been handled. Closing the channel when polling ends lets
 * the second coroutine finish what it already holds and complete.
 */
package io.github.zennonor.sqs.flow

import arrow.core.NonEmptyList
import arrow.core.toNonEmptyListOrNull
import arrow.core.wrapAsNonEmptyListOrThrow

import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import io.github.zennonor.sqs.Queue
import io.github.zennonor.sqs.SqsConnector
import io.github.zennonor.sqs.allTags
import io.github.zennonor.sqs.utils.TypedMap.Companion.byType
import io.github.zennonor.sqs.utils.concurrentPartition
import io.github.zennonor.sqs.utils.putAll
import io.github.zennonor.sqs.utils.retryIndefinitely

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Consumes [queue] with [consumer] in [scope] until drained. Each received message is kept invisible
 * while it is handled. An [MessageConsumer.Individual] takes the messages one by one, a
 * [MessageConsumer.Batch] each received batch; on a FIFO queue each batch is split by message group,
 * in order within a group. Batches, or groups, are spread over [concurrency] workers, and the actions
 * that the consumer returns are applied.
 *
 * [DrainControl.drain] stops the polling only: the messages already received are still handled and
 * acted on, then [DrainControl.job] completes.
 */
public fun SqsConnector.consume(
    scope: CoroutineScope,
    queue: Queue,
    consumer: MessageConsumer,
    concurrency: Int = 1,
    visibilityTimeout: Duration = 30.seconds,
): DrainControl {
    val manager = VisibilityManager(this, scope, visibilityTimeout)
    // Rendezvous channel: send suspends until the other side takes the batch, so the poller
    // receives no further messages while a batch is waiting.
    val batches = Channel<NonEmptyList<Message<*>>>()
    val pollJob = scope.launch { consumeChannel(queue, visibilityTimeout, manager, batches) }
    // Closing, unlike cancelling, lets the batches already sent be handled.
    pollJob.invokeOnCompletion { batches.close() }
    // Every batch of one FIFO group has its group id as key, while a regular queue's batch is
    // keyed by its head message's id.
    val job = scope.launch {
        batches.consumeAsFlow()
            .let { if (queue is Queue.Fifo) it.byGroup() else it }
            .concurrentPartition(concurrency, { it.head.groupId ?: it.head.id }) { messages ->
                val actions = when (consumer) {
                    is MessageConsumer.Individual ->
                        HandlingFlow(messages.asFlow(), consumer).toList().wrapAsNonEmptyListOrThrow()
                    is MessageConsumer.Batch -> ApplyConsumerMappedFlow(flowOf(messages), consumer).single()
                }
                // Runs once the consumer has returned and before applyActions deletes the messages
                // or sets their retry delay.
                consumeChannelStopTracking1(messages, manager)
                applyActions(queue, actions)
            }
            .collect()
    }
    return ConsumeDrainImpl(pollJob, job)
}

/**
 * Polls [queue] until cancelled, retrying failed receives, and sends each received batch to [batches]
 * while [manager] tracks its messages. A batch that is not sent is no longer tracked.
 */
internal suspend fun SqsConnector.consumeChannel(
    queue: Queue,
    visibilityTimeout: Duration,
    manager: VisibilityManager,
    batches: SendChannel<NonEmptyList<Message<*>>>,
) {
    while (true) {
        // An empty receive, such as a long poll that ended with no messages, gives null here and
        // the loop polls again.
        val messages = retryIndefinitely(1.seconds, 1.minutes) {
            receiveMessages(queue, visibilityTimeout = visibilityTimeout).onLeft {
                SqsConnector.logger.atWarn().putAll(it.allTags()).log("Failed to receive messages, will retry")
            }
        }.toNonEmptyListOrNull() ?: continue
        // Tracking starts before send, so the messages stay hidden while the batch waits on the
        // channel.
        messages.forEach(manager::startTracking)
        try {
            batches.send(messages)
        } catch (e: CancellationException) {
            // NonCancellable lets the suspending cleanup run although this coroutine is already
            // cancelled; rethrowing then ends the poll job as cancelled, and its completion
            // handler closes the channel.
            withContext(NonCancellable) { consumeChannelPollOnceStopTracking(messages, manager) }
            throw e
        }
    }
}

/**
 * Splits each batch of FIFO messages into its message groups.
 */
private fun Flow<NonEmptyList<Message<*>>>.byGroup(): Flow<NonEmptyList<Message<*>>> = flow {
    val groups = FifoBatchCollector<Message.Fifo<*>> { it.values.forEach { group -> emit(group) } }
    // The cast holds because byGroup is applied only to FIFO queues, whose received messages are
    // built as FifoMessageImpl.
    collect { batch -> groups.emit(batch.map { it as Message.Fifo<*> }) }
}

/**
 * Deletes the messages to delete, and makes those to retry visible again after their delay, in
 * batches; failures are logged with their tags.
 */
private suspend fun SqsConnector.applyActions(queue: Queue, actions: NonEmptyList<MessageConsumer.Action>) {
    val byType = actions.byType()
    byType.onMatching<MessageConsumer.Action.Delete, Unit> {
        // A Right result gives null and logs nothing; otherwise there is one warning per distinct
        // failure, not per message.
        deleteMessages(queue.url, map { it.receiptHandle }).leftOrNull()?.keys?.forEach {
            SqsConnector.logger.atWarn().putAll(it.allTags()).log("Failed to delete messages")
        }
    }
    byType.onMatching<MessageConsumer.Action.Retry, Unit> {
        // One visibility change per distinct delay, since a call takes a single duration: retries
        // with 0s, 0s and 10s make two calls.
        groupBy { it.delay }.forEach { (delay, retries) ->
            val handles = retries.map { it.receiptHandle }.wrapAsNonEmptyListOrThrow()
            extendMessageVisibility(queue.url, handles, delay).leftOrNull()?.keys?.forEach {
                SqsConnector.logger.atWarn().putAll(it.allTags()).log("Failed to retry messages")
            }
        }
    }
}
