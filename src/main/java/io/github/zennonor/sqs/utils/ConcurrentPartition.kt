package io.github.zennonor.sqs.utils

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.plus
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Processes the elements of this flow with [processingFn] on [concurrency] workers.
 * Each element goes to the worker chosen by the hash of [partitionBy], so elements
 * with the same key are processed in order by the same worker.
 */
fun <T, R> Flow<T>.concurrentPartition(
    concurrency: Int,
    partitionBy: suspend (T) -> Any,
    processingFn: suspend (T) -> R,
): Flow<R> = channelFlow {
    if (concurrency <= 0) throw IllegalStateException("Concurrency must be > 0, got $concurrency")
    // Unbuffered channels: a send waits for its worker, so one busy partition stalls collection.
    val partitions: List<Channel<T>> = List(concurrency) { Channel() }
    val workerJobs = partitions.mapIndexed { i, partition ->
        partition.consumeAsFlow().map(processingFn).onEach { send(it) }
            .launchIn(this + CoroutineName("partition-worker-$i"))
    }
    // ushr(1) clears the sign bit so the index is never negative; a hash of -1 becomes
    // Int.MAX_VALUE.
    collect { value ->
        val modulo = partitionBy(value).hashCode().ushr(1) % concurrency
        partitions[modulo].send(value)
    }
    // Closing ends each worker's flow; joining waits until all results are sent.
    partitions.forEach { it.close() }
    workerJobs.joinAll()
}
