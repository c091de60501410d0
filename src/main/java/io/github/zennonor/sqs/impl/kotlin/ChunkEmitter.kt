/*
 * Turns each chunk of receipt-handle and batch-entry pairs into one visibility-change batch call
 * and emits that call's result to a downstream collector. The client and queue URL stay fixed for
 * the emitter's life, and results go out in the order the chunks arrive.
 */
package io.github.zennonor.sqs.impl.kotlin

import arrow.core.NonEmptyList
import arrow.core.unzip

import aws.sdk.kotlin.services.sqs.SqsClient
import aws.sdk.kotlin.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry

import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.Queue

import kotlinx.coroutines.flow.FlowCollector

internal class ChunkEmitter<T>(
    private val downstream: FlowCollector<Any?>,
    private val client: SqsClient,
    private val queueUrl: Queue.Url,
) : FlowCollector<T> {
    /**
     * Every value must be a non-empty list of such pairs, and any other type fails the cast at run
     * time.
     */
    override suspend fun emit(
        value: T,
    ) {
        // Each chunk pairs the receipt handles with their batch entries
        val (inChunk, batch) =
            (value as NonEmptyList<Pair<Message.ReceiptHandle, ChangeMessageVisibilityBatchRequestEntry>>).unzip()
        // Handles and entries stay aligned by position after unzip, so doChange can match each
        // entry back to its handle.
        downstream.emit(
            doChange(
                client = client,
                queueUrl = queueUrl,
                batch = batch,
                inChunk = inChunk,
            ),
        )
    }
}
