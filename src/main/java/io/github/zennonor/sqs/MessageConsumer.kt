/*
 * Defines how a consumer answers received messages: an Individual maps one message to one Action,
 * a Batch maps a non-empty batch to non-empty actions, and each Action carries the message it acts
 * on by delegating MessageBound to it, so its queue and receipt handle can be read from the
 * action.
 */
package io.github.zennonor.sqs

import arrow.core.NonEmptyList

import kotlin.time.Duration

/**
 * Handles received messages and tells what to do with each: [Individual] takes one message at a
 * time, [Batch] a batch of them.
 */
sealed interface MessageConsumer {
    fun interface Individual : MessageConsumer {
        suspend fun handle(message: Message<*>): Action
    }

    /**
     * Returns the actions for the messages of the batch.
     */
    fun interface Batch : MessageConsumer {
        suspend fun handle(messages: NonEmptyList<Message<*>>): NonEmptyList<Action>
    }

    /**
     * What to do with the message that the action is bound to.
     */
    sealed interface Action : MessageBound {
        /**
         * The message is handled: delete it from its queue.
         */
        data class Delete(val message: MessageBound) : Action, MessageBound by message

        /**
         * The message is to be handled again: it becomes visible again after [delay].
         */
        data class Retry(val message: MessageBound, val delay: Duration) : Action, MessageBound by message
    }
}
