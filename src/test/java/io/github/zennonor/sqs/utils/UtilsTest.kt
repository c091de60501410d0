/*
 * Checks concurrentPartition's ordering and argument check, and TypedMap's lookup by exact runtime
 * class.
 */
package io.github.zennonor.sqs.utils

import io.github.zennonor.sqs.utils.TypedMap.Companion.byType

import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UtilsTest {
    @Test
    fun `concurrentPartition processes every element, in order per key, and needs a positive concurrency`() = runBlocking {
        // A concurrency of 0 throws IllegalStateException, and only once the flow is collected by
        // toList.
        assertThrows<IllegalStateException> { runBlocking { flowOf(1).concurrentPartition(0, { it }) { it }.toList() } }
        // The result is 60 pairs on keys 0 to 4, twelve per key, in rising order within each key.
        val elements = (0 until 60).map { it % 5 to it }
        val processed = elements.asFlow().concurrentPartition(3, { it.first }) {
            // Random delays of 0 to 4 ms let partitions finish out of step. groupBy keeps
            // encounter order, so equal groups mean the order within each key held.
            delay(Random.nextLong(5))
            it
        }.toList()
        assertEquals(elements.groupBy { it.first }, processed.groupBy { it.first })
    }

    @Test
    fun `TypedMap gives the elements of exactly one runtime class`() {
        val map = listOf<Any>(1, "a", 2, 3.0).byType()
        assertEquals(listOf(1, 2), map.get<Int>())
        // Int and Double are both Numbers, yet Number gives null, because lookup matches only the
        // exact runtime class.
        assertNull(map.get<Number>())
        assertEquals(listOf("a"), map.onMatching<String, List<String>> { this })
        // With no Long present, onMatching returns null without calling the block.
        assertNull(map.onMatching<Long, Unit> { error("called for no element") })
    }
}
