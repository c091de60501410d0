/*
 * Pairs a polling job with an exposed job, letting drain cancel polling alone.
 */
package io.github.zennonor.sqs.flow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

internal data class ConsumeDrainImpl(
  private val pollJob: Job,
  override val job: Job,
) : DrainControl {
  /**
   * Only pollJob is cancelled; the exposed job is left running.
   */
  override fun drain() = pollJob.cancel(CancellationException("Drain requested"))
}
