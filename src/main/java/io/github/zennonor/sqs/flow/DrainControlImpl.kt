/*
 * Drain swaps the element's upstream job for null and cancels it; repeats then find null.
 */
package io.github.zennonor.sqs.flow

import kotlinx.coroutines.Job

internal data class DrainControlImpl(
    override val job: Job,
    private val element: DrainControlElement
) : DrainControl {

    override fun drain() {
        element.head.getAndSet(null)?.cancel()
    }
}
