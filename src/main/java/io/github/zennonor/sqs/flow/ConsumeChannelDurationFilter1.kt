package io.github.zennonor.sqs.flow

import kotlin.time.Duration

/**
 * True while [duration] is below [max]. Boundary is strict: `<` not `<=`.
 */
internal fun consumeChannelDurationFilter1(duration: Duration, max: Duration): Boolean =
  duration < max
