/*
 * Lets a producer scope be passed wherever a suspend (T) -> Any? is expected, so that each call
 * sends one element into that scope.
 */
package io.github.zennonor.sqs.flow

import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ProducerScope.send
private class ProducerSendFunction<T>(
  receiver: ProducerScope<T>,
) : suspend (T) -> Any?,
  FunctionReferenceImpl(
    2,
    receiver,
    ProducerScope::class.java, "send",
    "send(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
  ) {

  /**
   * boundReceiver is the scope passed to the constructor, and the cast restores its element type;
   * send suspends while the channel is full.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun invoke(element: T) {
    (boundReceiver as ProducerScope<T>).send(element)
  }
}
