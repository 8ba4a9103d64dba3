/*
 * Serializable join payload: id, name and password may be null, and autoCreate defaults to false.
 */
package io.syretix.android

import kotlinx.serialization.Serializable

@Serializable
internal data class JoinRequest(
    val id: String?,
    val name: String?,
    val autoCreate: Boolean = false,
    val password: String?
)
