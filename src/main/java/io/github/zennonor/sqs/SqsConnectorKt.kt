package io.github.zennonor.sqs

/**
 * The failure's custom tags and its message, under the key "message", for a log event.
 */
fun Failure.allTags(): Map<String, Any> = customTags + ("message" to message)
