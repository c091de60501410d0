/*
 * Models a queue by name, URL and optional dlq queue; a Fifo queue's dlq must itself be Fifo.
 */
package io.github.zennonor.sqs

sealed interface Queue {
    val name: Name

    val url: Url

    val dlq: Queue?

    @JvmInline
    value class Name(val value: String)

    @JvmInline
    value class Url(val value: String)

    sealed interface Fifo : Queue {
        override val dlq: Fifo?
    }
}
