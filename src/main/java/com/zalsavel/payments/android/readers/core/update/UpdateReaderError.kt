package com.zalsavel.payments.android.readers.core.update

/**
 * Why fetching or applying a reader software update failed.
 */
enum class UpdateReaderError {
    AuthRequired,
    BackendError,
    EmptyCommands,
    EmptyContext,
    EmptyDescriptor,
    EmptyPayload,
    EmptyResponse,
    NetworkError,
    UnsupportedConversation
}
