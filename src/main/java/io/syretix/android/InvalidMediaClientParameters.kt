/*
 * Plain exception that carries only a message string and adds no fields.
 */
package io.syretix.android

class InvalidMediaClientParameters(message: String) : Exception(message)
