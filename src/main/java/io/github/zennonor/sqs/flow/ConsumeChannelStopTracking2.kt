package io.github.zennonor.sqs.flow

import arrow.core.NonEmptyList
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageBound

/** Stops visibility tracking for each of [messages], if a [manager] is present. */
internal suspend fun consumeChannelStopTracking2(messages: NonEmptyList<Message<*>>, manager: VisibilityManager?) {
  for (m in messages) {
    // With a null manager the cast is skipped; otherwise non-MessageBound throws.
    manager?.stopTracking(m as MessageBound)
  }
}
