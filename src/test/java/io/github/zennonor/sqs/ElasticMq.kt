/*
 * Starts an in-process ElasticMQ server when the object is first used and builds an SqsClient
 * pointed at it; stop closes the client before the server.
 */
package io.github.zennonor.sqs

import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.sqs.SqsClient
import aws.smithy.kotlin.runtime.client.ProtocolResponseInterceptorContext
import aws.smithy.kotlin.runtime.http.Headers
import aws.smithy.kotlin.runtime.http.interceptors.HttpInterceptor
import aws.smithy.kotlin.runtime.http.request.HttpRequest
import aws.smithy.kotlin.runtime.http.response.HttpResponse
import aws.smithy.kotlin.runtime.http.response.copy
import aws.smithy.kotlin.runtime.net.url.Url

import org.elasticmq.rest.sqs.SQSRestServerBuilder

/**
 * ElasticMQ, an SQS-compatible server, started once in-process on 127.0.0.1 at a free port: the
 * stand-in for SQS that the tests and the example run against.
 */
object ElasticMq {
    /**
     * The dynamic port is only known once the server is bound, hence waitUntilStarted when the
     * endpoint is built.
     */
    private val server = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start()

    val client = SqsClient {
        // The SDK needs a region and credentials to sign requests even against a local endpoint;
        // these fixed values serve only that.
        region = "us-east-1"
        endpointUrl = Url.parse("http://127.0.0.1:${server.waitUntilStarted().localAddress().port}")
        credentialsProvider = StaticCredentialsProvider {
            accessKeyId = "test"
            secretAccessKey = "test"
        }
        // Every response passes through this interceptor before the SDK deserializes it.
        interceptors += ErrorHeaderInterceptor
    }

    fun stop() {
        client.close()
        server.stopAndWait()
    }

    /**
     * ElasticMQ's x-amzn-query-error header lacks the ";Sender" part that the SDK parses; without the
     * header, the SDK reads the error code from the body, as SQS sends it.
     */
    private object ErrorHeaderInterceptor : HttpInterceptor {
        override suspend fun modifyBeforeDeserialization(
            context: ProtocolResponseInterceptorContext<Any, HttpRequest, HttpResponse>,
        ): HttpResponse = context.protocolResponse.copy(
            headers = Headers {
                appendAll(context.protocolResponse.headers)
                remove("x-amzn-query-error")
            },
        )
    }
}
