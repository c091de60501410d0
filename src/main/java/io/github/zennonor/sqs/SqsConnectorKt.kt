package io.github.zennonor.sqs
