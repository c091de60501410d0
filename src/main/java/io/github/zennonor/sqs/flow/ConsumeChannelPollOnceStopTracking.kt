package io.github.zennonor.sqs.flow

import arrow.core.NonEmptyList
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageBound

/** Stops visibility tracking for each of [messages], if a [manager] is present. */
internal suspend fun consumeChannelPollOnceStopTracking(
  messages: NonEmptyList<Message<*>>,
  manager: VisibilityManager?,
) {
  for (m in messages) {
    // A safe call skips the cast for a null manager; otherwise a non-MessageBound message throws.
    manager?.stopTracking(m as MessageBound)
  }
}
