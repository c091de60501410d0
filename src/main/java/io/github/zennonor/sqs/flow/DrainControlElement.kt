/*
 * Lets a drainable flow share, through the coroutine context, the Job that drain cancels.
 */
package io.github.zennonor.sqs.flow

import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Job

/**
 * Carries a drainable flow's drain signal in the coroutine context: the flow puts its producer's
 * Job in [head], and [DrainControl.drain] cancels it.
 */
public class DrainControlElement : AbstractCoroutineContextElement(DrainControlElement) {
    /**
     * Null until the flow stores its producer's Job; atomic because drain may read it from another
     * thread.
     */
    public val head: AtomicReference<Job?> = AtomicReference(null)

    public companion object Key : CoroutineContext.Key<DrainControlElement>
}
