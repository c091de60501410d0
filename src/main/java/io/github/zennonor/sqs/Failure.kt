/*
 * Describes a failure as a text message plus free-form tags keyed by string.
 */
package io.github.zennonor.sqs

interface Failure {
    val message: String
    val customTags: Map<String, Any>
}
