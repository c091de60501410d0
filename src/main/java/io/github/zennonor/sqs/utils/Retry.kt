/*
 * Resolves a queue by name, retrying failed lookups with jittered backoff and logging each failure
 * with its tags. The backoff grows exponentially from a base delay, then settles into a fixed
 * spacing.
 */
package io.github.zennonor.sqs.utils

import arrow.core.Either
import arrow.core.getOrElse
import arrow.resilience.Schedule
import arrow.resilience.retryEither
import io.github.zennonor.sqs.Failure
import io.github.zennonor.sqs.Queue
import io.github.zennonor.sqs.SqsConnector
import io.github.zennonor.sqs.allTags
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.slf4j.spi.LoggingEventBuilder

/**
 * Each failed lookup is logged at warn level with the failure's tags and then retried; delays
 * start near ten seconds and settle at about five minutes.
 */
public suspend fun SqsConnector.resolveQueue(queueName: String): Queue = retryIndefinitely(10.seconds, 5.minutes) {
    getQueue(Queue.Name(queueName))
        .onLeft { failure ->
            SqsConnector.logger.atWarn()
                .putAll(failure.allTags())
                .log("Failed to resolve queue, will retry")
        }
}

public suspend inline fun <T> retryIndefinitely(
    base: Duration,
    max: Duration,
    f: () -> Either<Failure, T>,
): T {
    // Exponential backoff from base, followed by fixed spacing of max forever, both jittered
    val schedule = Schedule.exponential<Failure>(base)
        .doWhile { _, duration: Duration -> duration < max }.andThen(Schedule.spaced<Failure>(max).and(Schedule.forever()))
        .jittered(0.5, 1.5)

    // The error is raised only if the schedule stops while f still returns Left.
    return schedule.retryEither { f() }.getOrElse { error("Indefinite retry exhausted!") }
}

/**
 * Puts each of [tags] on the log event as a key-value pair.
 */
internal fun LoggingEventBuilder.putAll(tags: Map<String, Any>): LoggingEventBuilder =
    tags.entries.fold(this) { builder, (key, value) -> builder.addKeyValue(key, value) }
