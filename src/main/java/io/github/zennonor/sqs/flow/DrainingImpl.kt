package io.github.zennonor.sqs.flow

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.slf4j.LoggerFactory

/**
 * Create a flow that allows to be drained.
 *
 * To be notified to drain pass the [DrainControlElement] into the coroutine context
 */
public fun <T> Flow<T>.drainableImpl(): DrainableFlow<T> {
    val flow = channelFlow {
        // Upstream runs as a child of the producer scope. Cancelling only this child lets
        // channelFlow close normally, so elements already sent are still delivered.
        val job = this@drainableImpl
            .onEach(::send)
            .launchIn(this)

        // Without the element, the flow still runs but drain has nothing to cancel.
        currentCoroutineContext()[DrainControlElement].also {
            it?.head?.set(job)
                ?: LoggerFactory.getLogger(DrainableFlow::class.java)
                    .warn("Drainable flow did not have a drain signal attached")
        }
    }
    return DrainableFlowImpl(flow)
}
