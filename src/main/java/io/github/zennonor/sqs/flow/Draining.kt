package io.github.zennonor.sqs.flow

import kotlinx.coroutines.flow.Flow

public fun <T> Flow<T>.drainable(): DrainableFlow<T> = drainableImpl()

/**
 * Drains the flow and suspends until its [DrainControl.job] has completed
 */
public suspend fun DrainControl.drainAndJoin() {
    // Drain must come first; joining alone would wait until the upstream ends by itself.
    drain()
    job.join()
}
