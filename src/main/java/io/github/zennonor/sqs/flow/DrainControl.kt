package io.github.zennonor.sqs.flow

import kotlinx.coroutines.Job

/**
 * Used by [DrainableFlow] to drain a flow. See [drainableImpl]/[drainable]
 *
 * [drain] does not cancel [job] itself, only the upstream producer of the flow.
 * Elements that were already emitted are still collected, after which [job] completes.
 */
public sealed interface DrainControl {
    /**
     * The coroutine collecting the flow.
     */
    public val job: Job

    public fun drain()
}
