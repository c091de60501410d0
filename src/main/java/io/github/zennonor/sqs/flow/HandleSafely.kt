/*
 * Wraps consumer calls so that a throwing consumer turns into retries instead of ending the
 * consume loop.
 */
package io.github.zennonor.sqs.flow

import arrow.core.Either
import arrow.core.NonEmptyList
import arrow.core.getOrElse
import arrow.core.nonEmptyListOf

import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageConsumer
import io.github.zennonor.sqs.SqsConnector

import kotlin.time.Duration

/**
 * Hands [messages] to the consumer; a throw of the consumer other than a cancellation is logged and
 * becomes a retry of all the messages.
 */
internal suspend fun MessageConsumer.Batch.handleSafely(
    messages: NonEmptyList<Message<*>>,
): NonEmptyList<MessageConsumer.Action> =
    Either.catch { handle(messages) }.getOrElse { e ->
        SqsConnector.logger.atWarn().setCause(e).log("Message consumer failed, its messages will be retried")
        // A zero delay makes every message of the batch visible at once, so the next poll receives
        // all of them again.
        messages.map { MessageConsumer.Action.Retry(it, Duration.ZERO) }
    }

/**
 * Wraps the Individual consumer as a one-message Batch so it shares the catch-and-retry path; head
 * is that message's only action.
 */
internal suspend fun handleSafely(
    individual: MessageConsumer.Individual,
    message: Message<*>,
): MessageConsumer.Action =
    MessageConsumer.Batch { nonEmptyListOf(individual.handle(it.head)) }.handleSafely(nonEmptyListOf(message)).head
