package io.github.zennonor.sqs.impl

/**
 * A queue's Amazon Resource Name, as a dead-letter queue's RedrivePolicy names it.
 */
@JvmInline
value class QueueArn(val value: String)
