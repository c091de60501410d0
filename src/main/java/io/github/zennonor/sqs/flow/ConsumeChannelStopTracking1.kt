package io.github.zennonor.sqs.flow

import arrow.core.NonEmptyList
import io.github.zennonor.sqs.Message
import io.github.zennonor.sqs.MessageBound

/** Stops visibility tracking for each of [messages], if a [manager] is present. */
internal suspend fun consumeChannelStopTracking1(messages: NonEmptyList<Message<*>>, manager: VisibilityManager?) {
  for (m in messages) {
    // The cast runs only when manager is non-null; non-MessageBound messages throw.
    manager?.stopTracking(m as MessageBound)
  }
}
