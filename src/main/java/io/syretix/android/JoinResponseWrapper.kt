/*
 * Lets kotlinx.serialization read a JoinResponse nested under a "data" key.
 */
package io.syretix.android

import kotlinx.serialization.Serializable

@Serializable
internal data class JoinResponseWrapper(val data: JoinResponse)
