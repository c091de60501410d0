package io.github.zennonor.sqs.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * A flow that allows to be drained and joined
 *
 * When launched via [launchWithDrainControl], [DrainControl.drain] stops the upstream of the flow,
 * and [DrainControl.drainAndJoin] returns when the flow completes.
 */
public sealed interface DrainableFlow<T> : Flow<T> {
    /**
     * The returned job is the coroutine collecting in scope; the drain element travels in its
     * context.
     */
    public fun launchWithDrainControl(scope: CoroutineScope): DrainControl
}
