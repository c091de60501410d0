/*
 * Runs one heartbeat coroutine per tracked message and cancels it when tracking stops; the poller
 * starts tracking and the workers stop it, from different coroutines.
 */
package io.github.zennonor.sqs.flow

import arrow.core.nonEmptyListOf

import io.github.zennonor.sqs.MessageBound
import io.github.zennonor.sqs.SqsConnector
import io.github.zennonor.sqs.allTags
import io.github.zennonor.sqs.utils.putAll

import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps tracked messages from becoming visible again: while a message is tracked, its visibility is
 * extended by [visibilityTimeout] every half of it, in [scope].
 */
internal class VisibilityManager(
    private val connector: SqsConnector,
    private val scope: CoroutineScope,
    private val visibilityTimeout: Duration,
) {
    private val tracked = ConcurrentHashMap<MessageBound, Job>()

    fun startTracking(message: MessageBound) {
        tracked[message] = scope.launch {
            while (true) {
                // With a 30s timeout the first extension lands at 15s and each pushes visibility
                // 30s past that moment, so the message stays hidden while calls succeed; a failed
                // extension is only logged.
                delay(visibilityTimeout / 2)
                connector.extendMessageVisibility(message.queue.url, nonEmptyListOf(message.receiptHandle), visibilityTimeout)
                    .leftOrNull()?.keys?.forEach {
                        SqsConnector.logger.atWarn().putAll(it.allTags()).log("Failed to extend message visibility")
                    }
            }
        }
    }

    suspend fun stopTracking(message: MessageBound) {
        // Waits until the loop has ended, so no extension lands after this returns; an untracked
        // message is a no-op.
        tracked.remove(message)?.cancelAndJoin()
    }
}
