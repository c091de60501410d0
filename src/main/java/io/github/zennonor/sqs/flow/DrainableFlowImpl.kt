/*
 * Wraps a flow as a fusible, drainable flow: collection and fusion go to the delegate, and
 * launching puts a fresh DrainControlElement into the new coroutine's context so the upstream can
 * register its job there. The returned control pairs that element with the launched job.
 */
@file:OptIn(InternalCoroutinesApi::class)

package io.github.zennonor.sqs.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.internal.FusibleFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

@JvmInline
internal value class DrainableFlowImpl<T>(private val delegate: FusibleFlow<T>) : DrainableFlow<T>,
    FusibleFlow<T> by delegate {

    // A flow that is not fusible is wrapped in a rendezvous buffer, which is fusible.
    constructor(delegate: Flow<T>) : this(delegate as? FusibleFlow<T> ?: delegate.buffer(Channel.RENDEZVOUS) as FusibleFlow<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        delegate.collect(collector)
    }

    override fun launchWithDrainControl(scope: CoroutineScope): DrainControl {
        // A new element for each launch keeps each collection's drain signal separate.
        val element = DrainControlElement()
        val job = scope.launch(element) {
            collect()
        }
        return DrainControlImpl(job, element)
    }

    /**
     * Fusing returns the delegate's fused flow, which is no longer drainable.
     */
    override fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<T> =
        delegate.fuse(context, capacity, onBufferOverflow)

}
