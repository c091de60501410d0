/*
 * Pairs something received with its source queue and the receipt handle issued for it; Message
 * builds on this.
 */
package io.github.zennonor.sqs

interface MessageBound {
    val queue: Queue
    val receiptHandle: Message.ReceiptHandle
}
