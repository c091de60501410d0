/*
 * Fills in one entry of a batch visibility-change request from a position, a receipt handle and a
 * duration, and is a function so it can be passed to the entry builder.
 */
package io.github.zennonor.sqs.impl.kotlin

import aws.sdk.kotlin.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry

import kotlin.time.Duration

internal class ChangeEntryInitializer(
    private val index: Int,
    private val handle: String,
    private val duration: Duration,
) : (ChangeMessageVisibilityBatchRequestEntry.Builder) -> Unit {
    override fun invoke(
        builder: ChangeMessageVisibilityBatchRequestEntry.Builder,
    ) {
        builder.apply {
            // The position serves as the entry id, which has to be unique within one batch
            // request.
            id = index.toString()
            receiptHandle = handle
            // Fractional seconds are dropped, so 90.5 seconds is sent as 90.
            visibilityTimeout = duration.inWholeSeconds.toInt()
        }
    }
}
