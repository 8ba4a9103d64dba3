/*
 * Plain exception that only wraps a message string, with no extra state.
 */
package io.syretix.android

class JoinFailed(message: String) : Exception(message)
