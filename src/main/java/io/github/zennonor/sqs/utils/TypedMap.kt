/*
 * Groups elements by their exact runtime class and fetches one group as a typed non-empty list, or
 * runs a block only when that group exists.
 */
package io.github.zennonor.sqs.utils

import arrow.core.NonEmptyList
import arrow.core.wrapAsNonEmptyListOrThrow
import kotlin.jvm.JvmInline
import kotlin.reflect.KClass

/**
 * Read-only map grouping elements by their runtime class.
 */
@JvmInline
value class TypedMap<T : Any> private constructor(private val underlying: Map<KClass<out T>, List<T>>) :
    Map<KClass<out T>, List<T>> by underlying {
    companion object {
        fun <T : Any> Collection<T>.byType(): TypedMap<T> = TypedMap(groupBy { it::class })
    }

    /**
     * Matches the exact class only, so subclasses of K are missed; groupBy never yields empty
     * groups, so the wrap cannot throw.
     */
    inline fun <reified K : T> get(): NonEmptyList<K>? =
        this[K::class]?.filterIsInstance<K>()?.wrapAsNonEmptyListOrThrow()

    inline fun <reified K : T, R> onMatching(f: NonEmptyList<K>.() -> R): R? = get<K>()?.f()
}
