/*
 * Classifies what can go wrong in the SQS calls: each call's failure type is a sealed marker, and
 * each concrete failure implements the markers of every call that can raise it, carrying a message
 * and log tags.
 */
package io.github.zennonor.sqs

/**
 * The failures of [SqsConnector]'s calls, one kind a call. They are data classes, so equal causes
 * are equal values, as the keys of the batch calls' Ior maps need.
 */
sealed interface SqsFailure : Failure {
    /**
     * One marker per call, so a call's result type names only the failures it can give;
     * RequestFailed fits all six, EntryRefused only the three batch calls.
     */
    sealed interface GetQueueFailure : SqsFailure
    sealed interface ReceiveMessagesFailure : SqsFailure
    sealed interface SendMessagesFailure : SqsFailure
    sealed interface DeleteMessagesFailure : SqsFailure
    sealed interface ChangeMessagesFailure : SqsFailure
    sealed interface CreateQueueFailure : SqsFailure

    /**
     * No queue has this name.
     */
    data class QueueDoesNotExist(val name: Queue.Name) : GetQueueFailure {
        override val message get() = "Queue does not exist"
        override val customTags get() = mapOf<String, Any>("queueName" to name.value)
    }

    /**
     * The SDK threw on the request; [error] tells what it threw.
     */
    data class RequestFailed(val error: String) : GetQueueFailure, ReceiveMessagesFailure, SendMessagesFailure,
        DeleteMessagesFailure, ChangeMessagesFailure, CreateQueueFailure {
        override val message get() = "SQS request failed"
        override val customTags get() = mapOf<String, Any>("error" to error)
    }

    /**
     * The service refused a batch entry with this error [code].
     */
    data class EntryRefused(val code: String) : SendMessagesFailure, DeleteMessagesFailure, ChangeMessagesFailure {
        /**
         * Equal codes make equal keys, so refused entries with the same code from several chunks
         * merge under one key in combine.
         */
        override val message get() = "SQS refused the batch entry"
        override val customTags get() = mapOf<String, Any>("code" to code)
    }
}
